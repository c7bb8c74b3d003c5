/*
 * Plays the 3-second smpte clip made by EngineTestBase.clip through the player calls and checks
 * the playerState events. ShadowNativeBridge defines their values as 1 paused, 2 playing, 3 ended
 * and 4 error.
 */
package com.selsalio.gst_media_engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PlayerTest extends EngineTestBase {
    /**
     * Made when the class loads, before any test runs, and reused by every test.
     */
    static final String CLIP = clip("player.mp4", "smpte", 3);

    private long position() {
        // Positions come back as Long milliseconds, and as -1 once the player is closed.
        return (Long) host.call("playerPosition").value;
    }

    @Test
    public void playsSeeksAndPausesAClip() {
        Object engineTexture = ((Map<?, ?>) host.call("initialize").value).get("textureId");
        Map<?, ?> opened = (Map<?, ?>) host.call("openPlayer", "path", CLIP).value;
        // The player draws into its own texture, not the engine's.
        assertNotEquals(engineTexture, opened.get("textureId"));
        // 3000 ms, give or take 100, for 75 frames at 25 a second.
        assertEquals(3000, (Long) host.call("playerDuration").value, 100);
        host.call("playerPlay");
        assertTrue(awaitEvent("playerState", "state", 2));
        long before = position();
        host.pump(300);
        // The position must have moved during 300 ms of pumping while playing.
        assertTrue(position() > before);
        host.call("playerSeek", "positionMs", 1500);
        assertEquals(1500, position(), 150);
        host.call("playerPause");
        host.pump(200);
        assertEquals(1, events("playerState", "state").get(events("playerState", "state").size() - 1));
        host.call("closePlayer");
        assertEquals(-1L, host.call("playerPosition").value);
    }

    @Test
    public void openPlayerNeedsAPlayableFile() {
        assertEquals("bad-args", host.call("openPlayer", "path", "").code);
        assertEquals("open-player-failed", host.call("openPlayer", "path", "/nonexistent.mp4").code);
        // A failed open also reports state 4.
        assertTrue(awaitEvent("playerState", "state", 4));
    }

    @Test
    public void theEndOfTheClipIsReported() {
        host.call("openPlayer", "path", CLIP);
        // Seeking to 2.7 s leaves only 0.3 s to play, so the end comes quickly.
        host.call("playerSeek", "positionMs", 2700);
        host.call("playerPlay");
        assertTrue(awaitEvent("playerState", "state", 3));
        // Opening reports paused, play reports playing, and the end reports ended, in that order.
        assertEquals(List.of(1, 2, 3), events("playerState", "state").subList(0, 3));
    }
}
