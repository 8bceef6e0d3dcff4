/*
 * Page records each evaluateJavascript call. Projection's intent is handed to the activity or to
 * ScreenCapture.start as consent data. Screen and settle reach into the capture's private reader
 * and frames fields by reflection, so those field names must stay as they are. idle and await
 * drive the main looper from the test thread, and await keeps polling while worker threads run.
 * Audio replaces the process's audio service and AudioRecord source, and must be closed to put
 * them back.
 */
package br.com.valritia.msn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.IAudioService;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ServiceManager;
import android.util.Base64;
import android.view.Surface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays for the tests what Robolectric leaves out: the page (it keeps every message the app hands
 * it), the screen (pixels for the capture's images, drawn on its surface), the system's projection
 * service that consent hands out, and the audio service with playback audio. The shadows are named
 * in robolectric.properties.
 */
final class SystemStandIns {
    private SystemStandIns() {}

    /** A proxy of a system interface: answer gives each result, null stands for false or 0. */
    static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
        // A proxy that returns null for a primitive return type throws. So a missing answer
        // becomes that type's zero or false, read from a fresh one-element array, and void methods
        // keep null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Object result = answer.apply(method.getName(), args);
            Class<?> returned = method.getReturnType();
            return result == null && returned.isPrimitive() && returned != void.class
                    ? Array.get(Array.newInstance(returned, 1), 0) : result;
        }));
    }

    /** Runs what is due on the main looper. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until value gives something, while worker threads go on. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        // Polls every 10 ms for up to 20 s, then fails the test.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            T result = value.get();
            if (result != null)
                return result;
        }
        throw new AssertionError("timed out");
    }

    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        final List<JSONObject> messages = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Calls through, so Robolectric's own record of evaluated scripts stays intact.
            super.evaluateJavascript(script, callback);
            try {
                // MainActivity.send wraps the message as fn(json); taking the last ')' keeps any
                // parentheses inside the JSON's strings.
                messages.add(new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))));
            } catch (JSONException e) {
                throw new AssertionError(script, e);
            }
        }

        long count(String event) {
            return messages.stream().filter(message -> event.equals(message.optString("event"))).count();
        }

        JSONObject last() {
            // Throws when nothing was sent, so callers check messages first or know that one
            // arrived.
            return messages.get(messages.size() - 1);
        }
    }

    /** The projection that consent hands out; its kept callback plays the system's calls. */
    static final class Projection {
        final Intent data = new Intent();
        final List<String> calls = new CopyOnWriteArrayList<>();
        volatile IMediaProjectionCallback callback;

        Projection() {
            // attachInterface makes the binder's local lookup return impl, so the projection
            // manager talks to the proxy directly.
            Binder binder = new Binder();
            IMediaProjection impl = proxy(IMediaProjection.class, (name, args) -> {
                // Every method name is recorded, which is how a test sees that stop was called.
                calls.add(name);
                switch (name) {
                    case "asBinder": return binder;
                    // The callback the projection registers is kept so tests can play the system's
                    // resize and stop.
                    case "start": callback = (IMediaProjectionCallback) args[0]; return null;
                    case "canProjectAudio": case "canProjectVideo": case "isValid": return true;
                    case "applyVirtualDisplayFlags": return args[0];
                    case "getTaskId": return -1;
                    default: return null;
                }
            });
            binder.attachInterface(impl, IMediaProjection.Stub.DESCRIPTOR);
            Bundle extras = new Bundle();
            // Stored under the extra key the projection manager reads from the consent result.
            extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
            data.putExtras(extras);
        }
    }

    /** The screen: each image of the capture's reader holds one RGBA plane of this colour. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Screen extends ShadowImageReader.ShadowSurfaceImage {
        static final byte[] RGBA = {(byte) 0x33, (byte) 0x66, (byte) 0xcc, (byte) 0xff};
        @RealObject Object image;

        @Implementation
        protected Object nativeCreatePlanes(int count, int format, long usage) throws Exception {
            int width = getWidth(), height = getHeight();
            // Four bytes per pixel, so a 320x470 image takes 601,600 bytes, filled by repeating
            // one pixel.
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
            while (pixels.hasRemaining())
                pixels.put(RGBA);
            pixels.rewind();
            // The plane class is private to ImageReader's image, so it is loaded and built by
            // reflection.
            Class<?> plane = Class.forName(image.getClass().getName() + "$SurfacePlane", true, image.getClass().getClassLoader());
            Constructor<?> make = plane.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            make.setAccessible(true);
            Object planes = Array.newInstance(plane, 1);
            // Row stride is width times 4 and pixel stride is 4, matching the tightly packed
            // buffer.
            Array.set(planes, 0, make.newInstance(image, width * 4, 4, pixels));
            return planes;
        }

        /** The width and height of a frame's JPEG. */
        static String size(JSONObject frame) throws JSONException {
            byte[] jpeg = Base64.decode(frame.getString("jpeg"), Base64.DEFAULT);
            Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            return image.getWidth() + "x" + image.getHeight();
        }

        /** Waits until the capture's frame thread and then the main looper have run what is due. */
        static void settle(ScreenCapture capture) throws InterruptedException {
            // A latch posted to the capture's frame handler runs only after everything posted
            // before it; the result of the 5 s wait is not checked.
            Handler frames = ReflectionHelpers.getField(capture, "frames");
            CountDownLatch done = new CountDownLatch(1);
            frames.post(done::countDown);
            done.await(5, TimeUnit.SECONDS);
            idle();
        }

        /** Draws on the capture's surface, as the screen would, and settles. */
        static void draw(ScreenCapture capture) throws InterruptedException {
            ImageReader reader = ReflectionHelpers.getField(capture, "reader");
            Surface surface = reader.getSurface();
            // Posting an empty canvas queues one image into the reader, as a drawn frame would.
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
            settle(capture);
        }
    }

    /** The audio service, which registers the playback policy, and playback audio while playing. */
    static final class Audio implements AutoCloseable {
        volatile boolean playing = true;
        /**
         * Kept so close can put the real audio service back.
         */
        private final IAudioService original = IAudioService.Stub.asInterface(ServiceManager.getService(Context.AUDIO_SERVICE));

        Audio() {
            ShadowServiceManager.addBinderService(Context.AUDIO_SERVICE, IAudioService.class,
                    proxy(IAudioService.class, (name, args) -> name.equals("registerAudioPolicy") ? "policy" : null));
            // AudioManager caches its service, so clearing the cache makes the next lookup take
            // the new binder.
            ReflectionHelpers.setStaticField(AudioManager.class, "sService", null);
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    // Each read parks about 2 ms and keeps blocking while playing is false, then
                    // reports a full buffer without writing to it.
                    do
                        LockSupport.parkNanos(2_000_000);
                    while (!playing);
                    return size;
                }
            });
        }

        @Override
        public void close() {
            // Set first so a read blocked in the loop can return.
            playing = true;
            ShadowAudioRecord.clearSource();
            ShadowServiceManager.addBinderService(Context.AUDIO_SERVICE, IAudioService.class, original);
            ReflectionHelpers.setStaticField(AudioManager.class, "sService", null);
        }
    }
}
