package br.com.valritia.msn;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one screen: the messenger's pages in a WebView, with a bridge through which they
 * register for push.
 */
public class MainActivity extends Activity implements PushSupport.Result {
    private static final int NOTIFICATION_REQUEST = 1;
    private WebView web;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.addJavascriptInterface(new Bridge(), "MessengerAndroid");
        setContentView(web);
        // A tapped notification carries the page to open; without one this is the home page.
        web.loadUrl(PushSupport.target(getIntent().getStringExtra("url")));
    }

    /**
     * Hands a message to the page's window.messengerAndroid function.
     */
    public void send(JSONObject message) {
        web.evaluateJavascript("window.messengerAndroid(" + message + ")", null);
    }

    @Override
    public void done(boolean ok, String message) {
        try {
            send(new JSONObject().put("event", "push").put("ok", ok).put("message", message));
        } catch (JSONException ignored) {
        }
    }

    /**
     * The page's calls, made on a WebView thread.
     */
    final class Bridge {
        @JavascriptInterface
        public boolean notificationsAllowed() {
            return PushSupport.allowed(MainActivity.this);
        }

        @JavascriptInterface
        public void syncPush(boolean test) {
            runOnUiThread(() -> {
                if (Build.VERSION.SDK_INT >= 33 && !PushSupport.allowed(MainActivity.this))
                    requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_REQUEST);
                PushSupport.sync(MainActivity.this, test, MainActivity.this);
            });
        }
    }
}
