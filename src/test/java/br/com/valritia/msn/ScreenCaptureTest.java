/*
 * Tests ScreenCapture on its own, outside the activity. Its Sink records every message and every
 * end, and its context has a getResources hook that lets a test act in the middle of a resize.
 * Frames and resizes are driven through SystemStandIns.Screen and the projection's kept callback,
 * audio through SystemStandIns.Audio, and each test's capture is stopped afterwards. One test goes
 * through MainActivity to check a refused consent.
 */
package br.com.valritia.msn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.media.ImageReader;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {
    /**
     * Copy-on-write lists, since the capture's own threads add to them while the test thread
     * reads.
     */
    private final List<JSONObject> sent = new CopyOnWriteArrayList<>();
    private final List<ScreenCapture> ended = new CopyOnWriteArrayList<>();
    private final SystemStandIns.Projection projection = new SystemStandIns.Projection();
    /** Runs once, in the getResources() call within resize(). */
    private volatile Runnable duringResize;
    private final ScreenCapture capture = new ScreenCapture(new ContextWrapper(RuntimeEnvironment.getApplication()) {
        @Override public Resources getResources() {
            Runnable hook = duringResize;
            // Cleared before running, so a getResources call made by the hook itself does not run
            // it again.
            duringResize = null;
            if (hook != null) hook.run();
            return super.getResources();
        }
    }, new ScreenCapture.Sink() {
        @Override public void send(JSONObject message) { sent.add(message); }
        @Override public void ended(ScreenCapture capture) { ended.add(capture); }
    });

    /** The page's messages after the main looper has run for the given real time. */
    private int sentAfter(int millis) throws InterruptedException {
        // Idles the looper every 10 ms for the given real time, because the audio thread keeps
        // producing while the test waits.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10))
            SystemStandIns.idle();
        return sent.size();
    }

    @After
    public void stopCapture() {
        capture.stop();
    }

    @Test
    public void refusedConsentReportsTheFailureAndEndsTheThread() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = MainActivityTest.web(activity);
        MainActivityTest.bridge(web).startScreen(true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        SystemStandIns.Page page = Shadow.extract(web);
        assertEquals("screen-failed", page.messages.get(0).getString("event"));
        // Each thread named ScreenFrames gets up to 5 s to finish; any that is still alive fails
        // the test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ScreenFrames"))
                thread.join(5000);
            assertFalse(thread.getName().equals("ScreenFrames") && thread.isAlive());
        }
    }

    @Test
    public void resizeSwitchesSizeAndLetsTheFirstFrameThrough() throws Exception {
        capture.start(Activity.RESULT_OK, projection.data, false);
        SystemStandIns.Screen.draw(capture);
        assertEquals(1, sent.size());
        projection.callback.onCapturedContentResize(1080, 2400);
        SystemStandIns.idle();
        SystemStandIns.Screen.settle(capture);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        SystemStandIns.Screen.draw(capture);
        // The page never acknowledged the first frame, yet the first frame after the resize still
        // goes out, at the new size.
        assertEquals(2, sent.size());
        assertEquals("432x960", SystemStandIns.Screen.size(sent.get(1)));
    }

    @Test
    public void stopDuringResizeClosesTheOldReader() throws Exception {
        capture.start(Activity.RESULT_OK, projection.data, false);
        ImageReader first = ReflectionHelpers.getField(capture, "reader");
        Thread stopper = new Thread(capture::stop);
        duringResize = () -> {
            // The stop runs on another thread while resize is inside getResources, and the join
            // holds resize there for up to 300 ms so the two overlap.
            stopper.start();
            try { stopper.join(300); } catch (InterruptedException ignored) {}
        };
        projection.callback.onCapturedContentResize(1080, 2400);
        SystemStandIns.idle();
        SystemStandIns.Screen.settle(capture);
        stopper.join();
        // ImageReader throws IllegalStateException once closed, so this proves the reader from
        // before the resize was closed.
        assertThrows(IllegalStateException.class, first::acquireLatestImage);
    }

    @Test
    public void audioChunksWaitForAcknowledgements() throws Exception {
        try (SystemStandIns.Audio audio = new SystemStandIns.Audio()) {
            assertTrue(capture.start(Activity.RESULT_OK, projection.data, true).getBoolean("audio"));
            // With no acknowledgement, sending stops after four chunks.
            assertEquals(4, sentAfter(300));
            assertEquals("screen-audio", sent.get(0).getString("event"));
            capture.acknowledgeAudio();
            assertEquals(5, sentAfter(300));
            audio.playing = false;
            Thread.sleep(50);
            for (int i = 0; i < 10; i++)
                capture.acknowledgeAudio();
            audio.playing = true;
            // Ten acknowledgements given while nothing was playing let out only four more chunks,
            // from 5 to 9.
            assertEquals(9, sentAfter(300));
        }
    }

    @Test
    public void stopDeliversEndedOnce() throws Exception {
        capture.start(Activity.RESULT_OK, projection.data, false);
        capture.stop();
        capture.stop();
        projection.callback.onStop();
        SystemStandIns.idle();
        // Two stops plus the system's own onStop still deliver exactly one ended call.
        assertEquals(List.of(capture), ended);
    }
}
