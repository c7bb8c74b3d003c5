/*
 * Connects the engine to 4-second clips through file URIs. It checks the connectionState sequence,
 * the latency events and getters, the refusals of connect, and that snapshots follow a source
 * change. connectionState values here are 0 disconnected, 1 connecting, 2 connected and 3 failed.
 */
package com.selsalio.gst_media_engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

public class StreamingTest extends EngineTestBase {
    static final String BARS = "file://" + clip("bars.mkv", "smpte", 4);
    /**
     * The ball pattern, used to tell a source change apart in snapshots.
     */
    static final String BALL = "file://" + clip("ball.mkv", "ball", 4);

    @Test
    public void connectPlaysTheStreamAndReportsItsLatencies() {
        // -1 before initialize, since nothing has been measured yet.
        assertEquals(-1L, host.call("getFirstRenderedFrameLatencyMs").value);
        host.call("initialize");
        assertEquals("success", host.call("connect", "url", BARS).kind);
        // Every event carries its own type under the key type, so this waits for the first
        // firstRenderedFrame event, whatever its other values.
        assertTrue(awaitEvent("firstRenderedFrame", "type", "firstRenderedFrame"));
        assertEquals(List.of(1, 2), events("connectionState", "state"));
        long sink = (Long) events("firstSinkBuffer", "latencyMs").get(0);
        long handshake = (Long) events("firstRenderedFrame", "handshakeMs").get(0);
        // The handshake comes before the first buffer reaches the sink, and the rendered frame
        // comes at or after that buffer.
        assertTrue(handshake >= 0 && handshake <= sink);
        assertEquals(sink, host.call("getFirstSinkBufferLatencyMs").value);
        assertTrue((Long) host.call("getFirstRenderedFrameLatencyMs").value >= sink);
        host.call("disconnect");
        assertTrue(awaitEvent("connectionState", "state", 0));
    }

    @Test
    public void connectRefusesWhatItCannotPlay() {
        assertEquals("not-initialized", host.call("connect", "url", BARS).code);
        host.call("initialize");
        assertEquals("bad-args", host.call("connect", "url", "").code);
        // Text that is not a URI fails the call itself as connect-failed and also sends the
        // bad-uri event.
        assertEquals("connect-failed", host.call("connect", "url", "no uri").code);
        // A well-formed file URI is accepted and fails only later while playing, reported as state
        // 3 and stream-error.
        assertEquals("success", host.call("connect", "url", "file:///nonexistent.mkv").kind);
        assertTrue(awaitEvent("connectionState", "state", 3));
        assertEquals(List.of("bad-uri", "stream-error"), events("error", "code"));
    }

    @Test
    public void snapshotsFollowTheSource() {
        host.call("initialize");
        // Before connect, updateSource answers 1, not connected.
        assertEquals(1, ((Map<?, ?>) host.call("updateSource", "url", BALL).value).get("result"));
        host.call("connect", "url", BARS);
        // Right after connect no frame has arrived yet, so the snapshot fails.
        assertEquals("snapshot-failed", host.call("snapshot").code);
        awaitEvent("connectionState", "state", 2);
        // smpte bars start with a light grey column, the ball pattern has a black background.
        assertTrue(snapshotBrightness() > 150);
        assertEquals(0, ((Map<?, ?>) host.call("updateSource", "url", BALL).value).get("result"));
        // A new snapshot is taken every round until the ball's dark background shows, for up to 5
        // s.
        assertTrue(host.pumpUntil(() -> snapshotBrightness() < 50, 5000));
    }

    /** Takes a snapshot, checks that it is a JPEG and answers its top left pixel's blue. */
    private int snapshotBrightness() {
        Map<?, ?> reply = (Map<?, ?>) host.call("snapshot", "directory", MEDIA.getPath()).value;
        File file = new File((String) reply.get("path"));
        try {
            byte[] jpeg = Files.readAllBytes(file.toPath());
            // A JPEG starts with the bytes FF D8 and ends with FF D9.
            assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
            assertEquals(0xFFD9, (jpeg[jpeg.length - 2] & 0xFF) << 8 | jpeg[jpeg.length - 1] & 0xFF);
            BufferedImage image = ImageIO.read(file);
            // Only the blue byte of the pixel at (2, 2) is read. It stands for brightness because
            // that corner is grey in one pattern and black in the other.
            return image.getRGB(2, 2) & 0xFF;
        } catch (IOException e) {
            // An unreadable file fails the test as an assertion.
            throw new AssertionError(e);
        }
    }
}
