/*
 * Runs AudioCapture.captureLoop on its own thread against Robolectric's AudioRecord and AAC
 * encoder for about 200 ms. It then stops the loop with or without released set and counts the
 * AUs, samples and drain callbacks produced. Both tests check that the thread ends and that the
 * recorder is released.
 */
package mediaengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCaptureTest {
    /**
     * Written by the capture thread's callbacks and read after join, which makes those writes
     * visible.
     */
    private long bytes;
    private long samples;
    private int aus;
    private int drains;

    private AudioCapture run(boolean released) throws Exception {
        AudioCapture capture = new AudioCapture((data, sampleCount) -> {
            bytes += data.length;
            samples += sampleCount;
            aus++;
            return Unit.INSTANCE;
        }, () -> {
            drains++;
            return Unit.INSTANCE;
        });
        // 44100 Hz mono 16-bit with a 44100-byte buffer, matching the 44100 Hz one-channel AAC
        // format below.
        capture.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 44100);
        capture.encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        capture.encoder.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                44100, 1), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        Thread thread = new Thread(capture::captureLoop);
        thread.start();
        Thread.sleep(200);
        // released is set before stopRequested, so the loop already sees released when it leaves
        // its while loop.
        capture.released = released;
        capture.stopRequested = true;
        thread.join(5000);
        assertFalse(thread.isAlive());
        // The recorder reports uninitialized once captureLoop has released it.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, capture.audioRecord.getState());
        return capture;
    }

    @Test
    public void stopDrainsTheEncoderThenSaysSoOnce() throws Exception {
        run(false);
        assertEquals(1, drains);
        assertTrue(aus > 0);
        // Robolectric's encoder copies the PCM through, so the AUs cover all that was read.
        assertEquals(bytes / 2, samples);
    }

    @Test
    public void releasedLeavesWithoutADrain() throws Exception {
        run(true);
        // With released set, the loop leaves without the end-of-stream drain, so onDrainComplete
        // is never called.
        assertEquals(0, drains);
    }
}
