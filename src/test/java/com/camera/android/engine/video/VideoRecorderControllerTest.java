/*
 * Robolectric tests of VideoRecorderController's lifecycle. setUp points the output at a temporary
 * folder and feeds the controller 320x240 frames with timestamps 33 ms apart. Messages from the
 * controller's handler are collected as codes, and waitFor polls a condition while running the
 * main looper. Encoding starts on a background thread, so the tests poll until a frame is encoded
 * or the stop codes arrive. They cover finishing, cancelling, and pausing with and without the
 * audio thread.
 */
package com.camera.android.engine.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Message;

import com.camera.android.engine.base.ogles.GlSurfaceView;
import com.camera.android.engine.video.common.EncoderConfig;
import com.camera.android.engine.video.common.RecordConfig;
import com.camera.android.engine.video.common.StopMode;
import com.camera.android.engine.video.surface.gl.FrameSource;
import com.camera.base.util.MessageHandler;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoRecorderControllerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Synchronized because the test thread reads it while the handler callback adds codes.
     */
    private final List<Integer> messages = Collections.synchronizedList(new ArrayList<Integer>());
    // MessageHandler keeps its callback weakly.
    private final MessageHandler.HandlerCallback callback = new MessageHandler.HandlerCallback() {
        @Override
        public void onMessage(Message msg) {
            messages.add(msg.what);
        }
    };
    private VideoRecorderController controller;
    private GlSurfaceView view;
    private FrameSource frame;
    private File video;
    private long ts;

    @Before
    public void setUp() {
        // A static setting, so every later controller in this JVM also writes into this test's
        // folder.
        EncoderConfig.OUTPUT_DIR = folder.getRoot().getPath();
        controller = new VideoRecorderController(null, new RecordConfig(0), new MessageHandler(callback));
        view = new GlSurfaceView(RuntimeEnvironment.getApplication());
        frame = new FrameSource(1, 1, 320, 240);
        video = new File(folder.getRoot(), "video.mp4");
        controller.setOutput(video.getPath(), new File(folder.getRoot(), "audio.pcm").getPath(), 320, 240);
        controller.setRecTimeLimit(EncoderConfig.REC_TIME);
    }

    private VideoRecorderController.WriteResult nextFrame() {
        // Advancing by 33 ms each time gives about 30 frames a second.
        ts += 33;
        return controller.recordFrame(view, frame, ts, 1.0f);
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // The wait gives up, failing the test, after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling the main looper delivers the handler messages; the sleep gives the encoder
            // threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A final idle also delivers messages that were posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Starts on the hardware path EncoderConfig picks and encodes once init is done.
    private void startAndEncode() throws Exception {
        // The default EncoderConfig must pick the hardware encoder, or the asserted message codes
        // would not apply.
        assertTrue(EncoderConfig.useHwEncoder);
        controller.startRecording(0, EncoderConfig.useHwEncoder);
        assertTrue(controller.isRecording());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Every poll submits a frame. Frames sent before the encoder is ready are expected
                // not to come back as encoded, so the encode count is 1 when this returns.
                return nextFrame() == VideoRecorderController.WriteResult.WRITTEN_AND_ENCODED;
            }
        });
        // All three start-up codes must have arrived by the time the first frame is encoded.
        assertTrue(messages.containsAll(java.util.Arrays.asList(5890, 5891, 5880)));
    }

    private void stop(StopMode mode) throws Exception {
        controller.stopRecording(mode);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: recording has ended and code 5883 has been received.
                return !controller.isRecording() && messages.contains(5883);
            }
        });
    }

    @Test
    public void recordsFromStartToStop() throws Exception {
        startAndEncode();
        nextFrame();
        // The frame encoded in startAndEncode plus this one gives 2.
        assertEquals(2, controller.getEncodeCount());

        stop(StopMode.FINISH);
        // After FINISH, code 5885 arrives and the mp4 file exists.
        assertTrue(messages.contains(5885));
        assertTrue(video.exists());
        // Once stopped, new frames are refused.
        assertEquals(VideoRecorderController.WriteResult.NOT_WRITTEN, nextFrame());

        // The stop lock is given back through the handler, so a second recording can be stopped.
        messages.clear();
        startAndEncode();
        stop(StopMode.FINISH);
        assertTrue(messages.contains(5885));
    }

    @Test
    public void cancelDropsTheFile() throws Exception {
        startAndEncode();
        stop(StopMode.CANCEL);
        // CANCEL must leave both the 5885 code and the file out.
        assertFalse(messages.contains(5885));
        assertFalse(video.exists());
    }

    @Test
    public void pauseStopsEncodingUntilResumed() throws Exception {
        startAndEncode();
        controller.togglePause();
        // Right after the toggle, the controller reports itself as paused.
        assertTrue(controller.computeFuturePaused(true));
        assertEquals(VideoRecorderController.WriteResult.NOT_WRITTEN, nextFrame());
        assertEquals(VideoRecorderController.WriteResult.NOT_WRITTEN, nextFrame());
        // Still 1, so neither paused frame was encoded.
        assertEquals(1, controller.getEncodeCount());

        controller.togglePause();
        assertEquals(VideoRecorderController.WriteResult.WRITTEN_AND_ENCODED, nextFrame());
        // The resume codes 6040 and 6041 arrive only after the main looper delivers them.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages.containsAll(java.util.Arrays.asList(6040, 6041)));
        assertEquals(2, controller.getEncodeCount());
        stop(StopMode.FINISH);
    }

    @Test
    public void pauseWorksWithTheAudioThreadOff() throws Exception {
        // A static flag, so the finally block restores it and later tests keep the audio thread.
        EncoderConfig.AUDIO_THREAD_ENABLED = false;
        try {
            startAndEncode();
            controller.togglePause();
            assertEquals(VideoRecorderController.WriteResult.NOT_WRITTEN, nextFrame());
            controller.togglePause();
            assertEquals(VideoRecorderController.WriteResult.WRITTEN_AND_ENCODED, nextFrame());
            stop(StopMode.FINISH);
        } finally {
            EncoderConfig.AUDIO_THREAD_ENABLED = true;
        }
    }
}
