package br.com.valritia.msn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import example.messenger.MessengerServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The next message that the page gets after previous, parsed from the evaluated script. */
    static JSONObject nextMessage(WebView web, String previous) throws Exception {
        String script = PushSupportTest.await(() -> {
            String last = shadowOf(web).getLastEvaluatedJavascript();
            return last == null || last.equals(previous) ? null : last;
        });
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    static WebView web(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void pagesRegisterForPushThroughTheBridge() throws Exception {
        MessengerServer server = MessengerServer.local();
        CookieManager.getInstance().setCookie("https://messenger.example/", server.signIn("ana"));
        Intent tapped = new Intent().putExtra("url", "chat/5");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        WebView web = web(activity);
        assertEquals("https://messenger.example/chat/5", shadowOf(web).getLastLoadedUrl());
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("MessengerAndroid");

        bridge.syncPush(false);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        JSONObject registered = nextMessage(web, null);
        assertEquals("push", registered.getString("event"));
        assertTrue(registered.getBoolean("ok"));
        assertEquals("Notificações cadastradas neste celular.", registered.getString("message"));

        bridge.syncPush(true);
        JSONObject tested = nextMessage(web, shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(tested.getBoolean("ok"));
        assertEquals("Teste enviado pelo servidor. Confira a notificação no celular.", tested.getString("message"));

        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, server.token("ana"));
        assertTrue(server.pushes.contains(token));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(PushSupport.MESSAGES).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(PushSupport.CALLS).getImportance());
        assertArrayEquals(new long[] {0, 700, 250, 700}, manager.getNotificationChannel(PushSupport.CALLS).getVibrationPattern());
        assertTrue(activity.getSharedPreferences("push", Context.MODE_PRIVATE).getBoolean("authenticated", false));
    }
}
