/*
 * Records a connected stream to Matroska with and without the microphone, checks the refusal codes
 * of startRecord and stopRecord, and exports a recording to MP4. tracks shows which streams each
 * file holds. Recordings and exports go under MEDIA, and the microphone is usable because
 * ExampleHost grants RECORD_AUDIO.
 */
package com.selsalio.gst_media_engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RecordingTest extends EngineTestBase {
    /**
     * Same file name as in StreamingTest, so whichever class runs first makes the clip and the
     * other reuses it.
     */
    static final String BARS = "file://" + clip("bars.mkv", "smpte", 4);
    static final List<String> AUDIO_VIDEO = List.of("video/x-h264", "audio/mpeg");

    /**
     * Starts a recording and pumps for about 2 s. It then checks that a second start is refused
     * with 2 and that stop answers 0, and returns the path the first start reported.
     */
    private String record(String fileName) {
        Map<?, ?> started = (Map<?, ?>) host.call("startRecord", "fileName", fileName,
                "directory", MEDIA.getPath()).value;
        assertEquals(0, started.get("result"));
        host.pump(2000);
        assertEquals(2, ((Map<?, ?>) host.call("startRecord", "fileName", fileName,
                "directory", MEDIA.getPath()).value).get("result"));
        assertEquals(0, ((Map<?, ?>) host.call("stopRecord").value).get("result"));
        return (String) started.get("path");
    }

    @Test
    public void recordsTheStreamWithTheMicrophoneAndExportsIt() {
        host.call("initialize");
        host.call("connect", "url", BARS);
        awaitEvent("connectionState", "state", 2);
        String path = record("with-audio.mkv");
        // 1 on start and 0 on stop; the refused second start adds no event.
        assertEquals(List.of(1, 0), events("recordingState", "state"));
        assertEquals(AUDIO_VIDEO, tracks(path));
        // No microphone capture outlives the recording, a refused second start included.
        assertTrue(host.pumpUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("gst-audio-capture")), 5000));
        assertTrue((Long) host.call("getStartRecordLatencyMs").value >= 0);
        assertTrue((Long) host.call("getStopRecordLatencyMs").value >= 0);

        String mp4 = new File(MEDIA, "export.mp4").getPath();
        Map<?, ?> exported = (Map<?, ?>) host.call("exportToMp4", "srcPath", path, "dstPath", mp4).value;
        assertEquals(0, exported.get("result"));
        assertEquals(AUDIO_VIDEO, tracks(mp4));

    }

    @Test
    public void recordsVideoAloneWithAudioOff() {
        // Set before initialize, so the recording holds only the video track.
        host.call("setAudioEnabled", "enabled", false);
        host.call("initialize");
        host.call("connect", "url", BARS);
        awaitEvent("connectionState", "state", 2);
        assertEquals(List.of("video/x-h264"), tracks(record("video-only.mkv")));
    }

    @Test
    public void recordingRefusesWithoutAStream() {
        // Before initialize, startRecord fails outright, while stopRecord answers with result 3.
        assertEquals("not-initialized", host.call("startRecord", "fileName", "r.mkv").code);
        assertEquals(3, ((Map<?, ?>) host.call("stopRecord").value).get("result"));
        host.call("initialize");
        assertEquals("bad-args", host.call("startRecord", "fileName", "").code);
        Map<?, ?> started = (Map<?, ?>) host.call("startRecord", "fileName", "r.mkv",
                "directory", MEDIA.getPath()).value;
        // 1: initialized, but no stream is connected yet.
        assertEquals(1, started.get("result"));
        // 4: nothing is recording.
        assertEquals(4, ((Map<?, ?>) host.call("stopRecord").value).get("result"));
    }

    @Test
    public void exportNeedsAReadableSourceAndADestination() {
        String missing = new File(MEDIA, "none.mkv").getPath();
        Map<?, ?> exported = (Map<?, ?>) host.call("exportToMp4", "srcPath", missing,
                "dstPath", new File(MEDIA, "x.mp4").getPath()).value;
        // A missing source gives a nonzero result rather than an error reply.
        assertNotEquals(0, exported.get("result"));
        assertEquals("bad-args", host.call("exportToMp4", "srcPath", missing, "dstPath", "").code);
    }
}
