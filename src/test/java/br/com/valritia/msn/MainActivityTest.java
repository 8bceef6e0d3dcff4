/*
 * Robolectric tests that drive MainActivity only through the object it registers with the WebView,
 * the way its pages would. The push test signs a user in on the local MessengerServer. It then
 * checks the replies the page receives and what the server, the notification channels and the
 * preferences hold afterwards. The screen test delivers consent with a SystemStandIns.Projection
 * and draws frames into the running capture. Page messages are read from the SystemStandIns.Page
 * shadow of the WebView.
 */
package br.com.valritia.msn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import example.messenger.MessengerServer;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static WebView web(MainActivity activity) {
        // The WebView is the only child that setContentView put in the content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static MainActivity.Bridge bridge(WebView web) {
        return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("MessengerAndroid");
    }

    @Test
    public void pagesRegisterForPushThroughTheBridge() throws Exception {
        MessengerServer server = MessengerServer.local();
        // The session cookie makes the app's push requests count as this user, which is why the
        // server later holds the token under that name.
        CookieManager.getInstance().setCookie("https://messenger.example/", server.signIn("ana"));
        Intent tapped = new Intent().putExtra("url", "chat/5");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        WebView web = web(activity);
        SystemStandIns.Page page = Shadow.extract(web);
        // The tapped notification's relative url is resolved against the site's home page.
        assertEquals("https://messenger.example/chat/5", shadowOf(web).getLastLoadedUrl());

        bridge(web).syncPush(false);
        // A fresh test app lacks the notification permission, so syncPush asks for it.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The reply reaches the main looper after work on other threads, so await keeps idling the
        // looper until a message shows up.
        JSONObject registered = SystemStandIns.await(() -> page.messages.isEmpty() ? null : page.last());
        assertEquals("push", registered.getString("event"));
        assertTrue(registered.getBoolean("ok"));
        assertEquals("Notificações cadastradas neste celular.", registered.getString("message"));

        bridge(web).syncPush(true);
        // Waits for a second message, the reply to the test request.
        JSONObject tested = SystemStandIns.await(() -> page.messages.size() < 2 ? null : page.last());
        assertTrue(tested.getBoolean("ok"));
        assertEquals("Teste enviado pelo servidor. Confira a notificação no celular.", tested.getString("message"));

        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, server.token("ana"));
        // The server recorded a push to the same token the app registered.
        assertTrue(server.pushes.contains(token));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Sync also created both notification channels with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(PushSupport.MESSAGES).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(PushSupport.CALLS).getImportance());
        assertArrayEquals(new long[] {0, 700, 250, 700}, manager.getNotificationChannel(PushSupport.CALLS).getVibrationPattern());
        assertTrue(activity.getSharedPreferences("push", Context.MODE_PRIVATE).getBoolean("authenticated", false));
    }

    @Test
    public void pagesShareTheScreenThroughTheBridge() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = web(activity);
        SystemStandIns.Page page = Shadow.extract(web);
        bridge(web).startScreen(false);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        SystemStandIns.Projection projection = new SystemStandIns.Projection();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, projection.data);
        JSONObject started = page.last();
        assertEquals("screen-started", started.getString("event"));
        assertEquals(320, started.getInt("width"));
        assertEquals(470, started.getInt("height"));

        ScreenCapture capture = activity.capture;
        SystemStandIns.Screen.draw(capture);
        JSONObject frame = page.last();
        assertEquals("screen-frame", frame.getString("event"));
        assertEquals(started.getString("session"), frame.getString("session"));
        assertEquals("320x470", SystemStandIns.Screen.size(frame));

        // Even after 100 ms of looper time, another draw sends nothing until the page acknowledges
        // the first frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        SystemStandIns.Screen.draw(capture);
        assertEquals(1, page.count("screen-frame"));
        bridge(web).acknowledgeFrame();
        SystemStandIns.Screen.draw(capture);
        assertEquals(2, page.count("screen-frame"));

        // idle runs whatever the stop left queued on the main looper before the checks below.
        bridge(web).stopScreen();
        SystemStandIns.idle();
        assertTrue(projection.calls.contains("stop"));
        assertEquals(1, page.count("screen-ended"));
        // The ended event names the same session as the started one.
        assertEquals(started.getString("session"), page.last().getString("session"));
    }
}
