/*
 * Checks PushSupport's three entry points: target, which resolves a notification's url; sync,
 * whose result the helper below turns into one string; and allowed. The sync test uses the shared
 * local MessengerServer and walks the failure replies in order: signed out, then server not
 * configured, then a rejected csrf.
 */
package br.com.valritia.msn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import com.sun.net.httpserver.Filter;

import example.messenger.MessengerServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushSupportTest {
    private static final String HOME = "https://messenger.example/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private String sync() throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        // The callback's two values are joined as "ok message" so one assertEquals checks both;
        // await idles the main looper until the value is set.
        PushSupport.sync(app, false, (ok, message) -> result.set(ok + " " + message));
        return SystemStandIns.await(result::get);
    }

    @Test
    public void targetKeepsOnlyTheOwnOrigin() {
        assertEquals(HOME, PushSupport.target(null));
        assertEquals(HOME + "chat/5", PushSupport.target("chat/5"));
        assertEquals(HOME + "chat/7?x=1", PushSupport.target(HOME + "chat/7?x=1"));
        assertEquals(HOME, PushSupport.target("https://evil.example/chat/5"));
        assertEquals(HOME, PushSupport.target("http://messenger.example/chat/5"));
        assertEquals(HOME, PushSupport.target("https://messenger.example:8443/chat/5"));
        assertEquals(HOME, PushSupport.target("chat 5 %%"));
    }

    @Test
    public void syncReportsWhatTheServerAnswers() throws Exception {
        MessengerServer server = MessengerServer.local();
        CookieManager.getInstance().removeAllCookies(null);
        // Set true first, so the check below shows that a signed-out sync clears it.
        app.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putBoolean("authenticated", true).apply();
        Notification notification = new Notification.Builder(app, PushSupport.MESSAGES)
                .setSmallIcon(R.drawable.ic_call).build();
        notifications.notify("chat", 2001, notification);
        notifications.notify("chat", 7, notification);
        // Without a cookie the server answers 401, which sync reports as a request to sign in.
        assertEquals("false Entre na sua conta para ativar as notificações.", sync());
        assertFalse(app.getSharedPreferences("push", Context.MODE_PRIVATE).getBoolean("authenticated", true));
        StatusBarNotification[] left = notifications.getActiveNotifications();
        assertEquals(1, left.length);
        // A signed-out sync removed the notification with id 2001 but kept id 7 under the same
        // tag.
        assertEquals(7, left[0].getId());

        CookieManager.getInstance().setCookie(HOME, server.signIn("bia"));
        server.configured = false;
        try {
            assertEquals("false O envio de notificações ainda não está configurado no servidor.", sync());
        } finally {
            // Restored in finally because the server is shared by every test in the process.
            server.configured = true;
        }

        // A csrf that is stale by the time of the POST.
        Filter stale = Filter.beforeHandler("stale csrf", exchange -> exchange.setStreams(new ByteArrayInputStream(
                "_csrf=stale&token=t".getBytes(StandardCharsets.UTF_8)), null));
        // The filter swaps the request body for a form with a csrf the session never had, so the
        // server replies ok false.
        server.context.getFilters().add(stale);
        try {
            assertEquals("false Não foi possível cadastrar as notificações. Tente novamente.", sync());
        } finally {
            server.context.getFilters().remove(stale);
        }
        // The rejected POST stored no token for the user.
        assertEquals(null, server.token("bia"));
    }

    @Test
    public void allowedNeedsTheSwitchAndThePermission() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(PushSupport.allowed(app));
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(PushSupport.allowed(app));
        shadowOf(notifications).setNotificationsEnabled(true);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(PushSupport.allowed(app));
    }
}
