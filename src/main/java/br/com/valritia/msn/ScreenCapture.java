/*
 * Streams the device screen, and optionally the sound other apps are playing, to a Sink as JSON
 * messages. start opens a MediaProjection that mirrors into an ImageReader whose images arrive on
 * a private worker thread, where frame crops and JPEG-encodes them. Frames and audio chunks go to
 * the sink on the main thread. Acknowledgements limit both: one frame is in flight until
 * acknowledge, and at most four audio chunks until acknowledgeAudio. stop tears everything down
 * once and reports ended; resize and stop share the object lock so the display and reader are
 * swapped or released together.
 */
package br.com.valritia.msn;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

final class ScreenCapture {
    /**
     * Messages and ended are both delivered on the main thread; ended follows a stop that passed
     * the stopped check.
     */
    interface Sink {
        void send(JSONObject message);
        void ended(ScreenCapture capture);
    }

    /**
     * Session id carried in the start reply and in every frame and audio message, so the receiver
     * can match them to this capture.
     */
    final String id = UUID.randomUUID().toString();
    private final Context context;
    private final Sink sink;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Images are copied and JPEG-encoded on this thread, which keeps that work off the main
     * looper.
     */
    private final HandlerThread worker = new HandlerThread("ScreenFrames");
    private Handler frames;
    private MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private AudioRecord recorder;
    private int width, height;
    /**
     * lastFrame is used only on the worker thread; waiting and stopped are volatile because the
     * main, worker and audio threads read them.
     */
    private long lastFrame;
    private volatile long sentAt;
    private volatile boolean waiting, stopped;
    private boolean audio;
    // Bounds the PCM backlog so audio cannot accumulate until it is seconds behind the image.
    private final AtomicInteger pendingAudio = new AtomicInteger();

    ScreenCapture(Context context, Sink sink) {
        this.context = context;
        this.sink = sink;
    }

    JSONObject start(int code, Intent data, boolean withAudio) throws Exception {
        worker.start();
        frames = new Handler(worker.getLooper());
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Limits the longer side to 960 pixels without upscaling, then rounds each side down to an
        // even number of at least 2. For 1080x2400 the scale is 0.4, giving 432x960; an 801x600
        // screen keeps scale 1 and becomes 800x600.
        float scale = Math.min(1f, 960f / Math.max(metrics.widthPixels, metrics.heightPixels));
        width = Math.max(2, ((int) (metrics.widthPixels * scale)) / 2 * 2);
        height = Math.max(2, ((int) (metrics.heightPixels * scale)) / 2 * 2);
        MediaProjectionManager manager = (MediaProjectionManager)
                context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // code and data come from the user's screen-capture consent; a null projection makes start
        // fail before any display exists.
        projection = manager.getMediaProjection(code, data);
        if (projection == null) throw new IllegalStateException("Projection unavailable");
        // Callbacks run on main: a system-side stop ends the session, and content size changes are
        // handed to the worker thread where resize runs.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override public void onStop() { stop(); }
            @Override public void onCapturedContentResize(int nextWidth, int nextHeight) {
                if (frames != null) frames.post(() -> resize(nextWidth, nextHeight));
            }
        }, main);
        // Two buffers let one image be processed while the next is written.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this::frame, frames);
        // The virtual display renders at the reduced size straight into the reader's surface, with
        // its callbacks on the worker thread.
        display = projection.createVirtualDisplay("Messenger screen", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, frames);
        // Playback capture is optional: visual sharing must still work when a foreground app
        // opts out of audio capture or the device/audio route rejects this optional source.
        if (withAudio && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // audio is set only after startAudio returns, so the start reply shows whether sound
            // capture really began.
            try { startAudio(); audio = true; }
            catch (Exception ignored) { if (recorder != null) { recorder.release(); recorder = null; } }
        }
        return new JSONObject().put("session", id).put("width", width).put("height", height).put("audio", audio);
    }

    private void emit(JSONObject message) {
        // Drops anything posted after stop, since the post can run after teardown.
        main.post(() -> { if (!stopped) sink.send(message); });
    }

    /**
     * Uses the same scaling as start(). The new reader is attached before the old one is closed,
     * so the display never targets a closed surface. stop() waits for it to finish.
     */
    private synchronized void resize(int nextWidth, int nextHeight) {
        // Ignores late callbacks after stop and sizes of zero or less.
        if (stopped || display == null || nextWidth <= 0 || nextHeight <= 0) return;
        float scale = Math.min(1f, 960f / Math.max(nextWidth, nextHeight));
        int nextOutputWidth = Math.max(2, ((int) (nextWidth * scale)) / 2 * 2);
        int nextOutputHeight = Math.max(2, ((int) (nextHeight * scale)) / 2 * 2);
        // Returns early when the rounded output size is unchanged, keeping the current reader.
        if (width == nextOutputWidth && height == nextOutputHeight) return;
        width = nextOutputWidth;
        height = nextOutputHeight;
        ImageReader previous = reader;
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this::frame, frames);
        display.resize(width, height, context.getResources().getDisplayMetrics().densityDpi);
        display.setSurface(reader.getSurface());
        if (previous != null) previous.close();
        // Reopens the frame gate so the next image at the new size is sent without waiting for an
        // acknowledgement.
        waiting = false;
    }

    private void frame(ImageReader captured) {
        Image image = null;
        Bitmap fullFrame = null;
        Bitmap crop = null;
        try {
            // Takes the newest image and discards older ones; each acquired image is closed in
            // finally, even when skipped, so the two-image reader does not stall.
            image = captured.acquireLatestImage();
            if (image == null || stopped) return;
            long now = SystemClock.elapsedRealtime();
            // An 83 ms minimum spacing caps output near 12 frames per second, and no frame is sent
            // while the previous one is unacknowledged.
            if (now - lastFrame < 83 || waiting) return;
            lastFrame = now;
            Image.Plane plane = image.getPlanes()[0];
            int pixelStride = plane.getPixelStride();
            int rowStride = plane.getRowStride();
            // Rows can carry padding, so the bitmap is rowStride/pixelStride pixels wide: with
            // pixelStride 4 and rowStride 1792 it is 448 pixels, later cropped to a width of 432.
            fullFrame = Bitmap.createBitmap(rowStride / pixelStride, height, Bitmap.Config.ARGB_8888);
            ByteBuffer source = plane.getBuffer();
            // Pad a short buffer to the full row-stride size that copyPixelsFromBuffer expects.
            ByteBuffer packed = source;
            if (source.remaining() < rowStride * height) {
                packed = ByteBuffer.allocate(rowStride * height);
                packed.put(source);
                ((Buffer) packed).rewind();
            }
            fullFrame.copyPixelsFromBuffer(packed);
            crop = Bitmap.createBitmap(fullFrame, 0, 0, width, height);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // JPEG at quality 72; the bytes are then Base64-encoded into the JSON message.
            crop.compress(Bitmap.CompressFormat.JPEG, 72, jpeg);
            // waiting is set before the post, so frames arriving before acknowledge are dropped.
            waiting = true;
            sentAt = now;
            emit(new JSONObject().put("event", "screen-frame").put("session", id)
                    .put("jpeg", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)));
        } catch (Exception ignored) {
            // A single frame failure must never abort the projection session.
        } finally {
            if (image != null) image.close();
            // createBitmap can return the source bitmap itself when the crop covers all of it, so
            // the identity check avoids recycling the same bitmap twice.
            if (crop != null && crop != fullFrame) crop.recycle();
            if (fullFrame != null) fullFrame.recycle();
        }
    }

    // Lets the next frame through once the previous one has been handled.
    void acknowledge() { waiting = false; }

    /**
     * Floors at zero so an extra acknowledgement cannot build up credit for later chunks.
     */
    void acknowledgeAudio() { pendingAudio.updateAndGet(current -> Math.max(0, current - 1)); }

    private void startAudio() {
        // Captures only media and game playback, and excludes this app's own uid so its own sounds
        // are not sent back.
        AudioPlaybackCaptureConfiguration conf = new AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .excludeUid(android.os.Process.myUid())
                .build();
        // At 48 kHz mono 16-bit, audio is 96000 bytes per second; the recorder buffer is at least
        // 19200 bytes (200 ms) or twice the platform minimum.
        int minimum = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord.Builder().setAudioPlaybackCaptureConfig(conf)
                .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(48000).setChannelMask(AudioFormat.CHANNEL_IN_MONO).build())
                .setBufferSizeInBytes(Math.max(19200, minimum * 2)).build();
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
            throw new IllegalStateException("Playback audio unavailable");
        recorder.startRecording();
        // The thread keeps its own reference because stop nulls the field; once stop releases the
        // recorder, the blocking read fails and the thread ends.
        AudioRecord activeRecorder = recorder;
        new Thread(() -> {
            // 4800 bytes is 2400 samples, or 50 ms of sound per chunk.
            byte[] buffer = new byte[4800];
            while (!stopped) {
                int read;
                try {
                    read = activeRecorder.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING);
                    if (read <= 0) return;
                } catch (Exception ignored) { return; }
                // With four chunks (200 ms) unacknowledged, new chunks are still read but dropped,
                // so the recorder keeps draining without the backlog growing.
                if (pendingAudio.get() >= 4) continue;
                try {
                    JSONObject message = new JSONObject().put("event", "screen-audio")
                            .put("session", id).put("pcm", Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP));
                    pendingAudio.incrementAndGet();
                    main.post(() -> { if (!stopped) sink.send(message); });
                } catch (Exception ignored) {}
            }
        }, "ScreenPlaybackAudio").start();
    }

    void stop() {
        // Repeat calls return here; projection.stop below triggers onStop, which calls stop again.
        if (stopped) return;
        stopped = true;
        // The recorder is stopped first so the audio thread's blocking read ends.
        if (recorder != null) {
            try { recorder.stop(); } catch (Exception ignored) {}
            recorder.release();
            recorder = null;
        }
        // The display is released before its reader's surface is closed, never during resize().
        synchronized (this) {
            if (display != null) { display.release(); display = null; }
            if (reader != null) { reader.close(); reader = null; }
        }
        if (projection != null) { projection.stop(); projection = null; }
        // quitSafely lets frame work already queued finish, and emit's stopped check drops
        // whatever it produces.
        worker.quitSafely();
        // ended skips the stopped check that emit applies, so the sink is told the session is
        // over, after any messages already posted.
        main.post(() -> sink.ended(this));
    }
}
