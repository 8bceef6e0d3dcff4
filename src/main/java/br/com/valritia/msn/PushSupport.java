/*
 * Registers this device's Firebase Cloud Messaging token with the messenger server and creates the
 * notification channels that pushes appear on. sync drives the flow: it creates the channels and
 * asks Firebase for a token. Then, on one background thread, it checks the web session with a
 * cookie-bearing GET through request, posts the token with the returned CSRF value, and can ask
 * the server for a test push. The outcome reaches the caller through Result, and the background
 * path posts it to the main thread. target maps a server-supplied link to a URL the app will open.
 */
package br.com.valritia.msn;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class PushSupport {
    /**
     * Channel ids passed to createNotificationChannel; a channel's settings stay bound to its id,
     * so changing one of these strings creates a separate channel.
     */
    static final String MESSAGES = "messenger_messages_v1";
    static final String CALLS = "messenger_calls_v1";

    /**
     * Callback for sync: ok is true only when registration succeeded and, if a test was asked for,
     * the test too; message is the user-facing Portuguese text.
     */
    interface Result {
        void done(boolean ok, String message);
    }

    /**
     * One shared thread runs every network exchange, so concurrent sync calls are handled one
     * after another rather than in parallel.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Creates both high-importance channels. Calling it again with the same ids is allowed, which
     * is why sync can run it each time; for a channel that already exists, Android keeps the
     * user's sound and vibration choices, so these settings only apply when the channel is first
     * created.
     */
    static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel messages = new NotificationChannel(MESSAGES, "Mensagens", NotificationManager.IMPORTANCE_HIGH);
        messages.setDescription("Novas mensagens do Messenger");
        messages.enableVibration(true);
        messages.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build());

        NotificationChannel calls = new NotificationChannel(CALLS, "Chamadas recebidas", NotificationManager.IMPORTANCE_HIGH);
        calls.setDescription("Toque de chamadas de áudio e vídeo");
        calls.enableVibration(true);
        // Incoming-call vibration: [wait, vibrate, pause, vibrate].
        calls.setVibrationPattern(new long[] {0, 700, 250, 700});
        calls.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build());

        manager.createNotificationChannel(messages);
        manager.createNotificationChannel(calls);
    }

    /**
     * Returns true only when the app's notifications are switched on and, from Android 13
     * (TIRAMISU) onward, the POST_NOTIFICATIONS runtime permission has been granted; older
     * releases need no runtime permission.
     */
    static boolean allowed(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled())
            return false;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    static void sync(Context context, boolean sendTest, Result result) {
        // The application context is kept because the background lambdas outlive this call and
        // must not hold an Activity.
        Context appContext = context.getApplicationContext();
        channels(appContext);
        // Token fetch is asynchronous; a failure ends the flow at once without contacting the
        // server.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                result.done(false, "Não foi possível registrar no Google. Confira a internet e o Google Play Services.");
                return;
            }
            String token = task.getResult();
            // Session cookies from the WebView cookie store make the background requests count as
            // the signed-in web user; a null cookie means no Cookie header is sent.
            String cookie = CookieManager.getInstance().getCookie("https://messenger.example/");
            worker.execute(() -> {
                boolean ok = false;
                // Default text, kept when registration answers ok false or any step throws.
                String message = "Não foi possível cadastrar as notificações. Tente novamente.";
                try {
                    // A GET with no body asks the server for the session state: ok, configured and
                    // a csrf value.
                    JSONObject auth = request(cookie, null);
                    // ok false includes the 401 case that request turns into {ok:false}; the
                    // stored authenticated flag is set false so the signed-out state is recorded.
                    if (!auth.optBoolean("ok")) {
                        appContext.getSharedPreferences("push", Context.MODE_PRIVATE)
                                .edit().putBoolean("authenticated", false).apply();
                        // Signed out: clear the notifications posted under id 2001.
                        NotificationManager manager = appContext.getSystemService(NotificationManager.class);
                        StatusBarNotification[] active = manager.getActiveNotifications();
                        for (StatusBarNotification item : active) {
                            if (item.getId() == 2001) {
                                manager.cancel(item.getTag(), item.getId());
                            }
                        }
                        message = "Entre na sua conta para ativar as notificações.";
                    } else if (!auth.optBoolean("configured")) {
                        message = "O envio de notificações ainda não está configurado no servidor.";
                    } else {
                        // getString throws when csrf is absent, which lands in the catch with the
                        // default message.
                        String csrf = auth.getString("csrf");
                        // Both values are form-encoded; the same body is reused for the test with
                        // an extra action field.
                        String body = "_csrf=" + encode(csrf) + "&token=" + encode(token);
                        ok = request(cookie, body).optBoolean("ok");
                        if (ok) {
                            appContext.getSharedPreferences("push", Context.MODE_PRIVATE)
                                    .edit().putBoolean("authenticated", true).apply();
                            message = "Notificações cadastradas neste celular.";
                        }
                        // The test runs only after a successful registration. If the test request
                        // throws, ok stays true and the registration message is reported.
                        if (ok && sendTest) {
                            ok = request(cookie, body + "&action=test").optBoolean("ok");
                            message = ok ? "Teste enviado pelo servidor. Confira a notificação no celular."
                                    : "O servidor não conseguiu enviar o teste. Tente novamente.";
                        }
                    }
                } catch (Exception ignored) {
                    // Network or session failure: report the message reached so far.
                }
                // Copies into effectively final locals so the main-thread lambda can capture them.
                boolean finalOk = ok;
                String finalMessage = message;
                main.post(() -> result.done(finalOk, finalMessage));
            });
        });
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Performs one exchange with the push endpoint: a GET when body is null, otherwise a form
     * POST. A 401 becomes {ok:false} so sync treats it as signed out. Any status other than 200
     * throws, redirects included because they are not followed. The reply is parsed as a JSON
     * object.
     */
    private static JSONObject request(String cookie, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://messenger.example/android-push.php")
                .openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // Fixed-length mode sends a Content-Length header and streams the bytes without
                // buffering them a second time.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return new JSONObject().put("ok", false);
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Push HTTP " + status);
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Caps the reply at 16384 bytes; a 16385-byte reply throws on the read that
                    // would cross the cap.
                    if (output.size() + read > 16384) {
                        throw new IOException("Oversized response");
                    }
                    output.write(buffer, 0, read);
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on every path, including the 401 return and thrown errors.
            connection.disconnect();
        }
    }

    // Resolves a server-supplied URL against the home page; anything untrusted falls back to home.
    static String target(String value) {
        try {
            URI base = new URI("https://messenger.example/");
            // A null value resolves "./" against the base, which is the home page itself; relative
            // paths resolve under it and absolute URLs replace it.
            URI resolved = base.resolve(value == null ? "./" : value);
            String text = resolved.toString();
            return OriginPolicy.trusted(text) ? text : "https://messenger.example/";
        } catch (Exception ignored) {
            return "https://messenger.example/";
        }
    }
}
