/*
 * Checks the plugin's method channel apart from any media flow: a repeated initialize, the smoke
 * gate report, argument checks, dispose, detach, unknown methods, and how events stop once the
 * listener cancels. Each test starts from the attached host that EngineTestBase provides.
 */
package com.selsalio.gst_media_engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class GstMediaEnginePluginTest extends EngineTestBase {

    @Test
    public void initializeTwiceGivesOneTexture() {
        ExampleHost.Reply first = host.call("initialize");
        assertEquals("success", first.kind);
        // The second initialize answers with the same value as the first, so no second texture is
        // taken.
        assertEquals(first.value, host.call("initialize").value);
    }

    @Test
    public void smokeGateReportsEveryElement() {
        Map<?, ?> gate = (Map<?, ?>) host.call("runSmokeGate").value;
        assertEquals(true, gate.get("ok"));
        String report = (String) gate.get("report");
        // One report line for each element the core checks.
        assertEquals(ShadowNativeBridge.ELEMENTS.length, report.split("\n").length);
        assertTrue(report, report.startsWith("uridecodebin: present"));
    }

    @Test
    public void setSurfaceSizeNeedsPositiveSizes() {
        assertEquals("success", host.call("setSurfaceSize", "width", 640, "height", 360).kind);
        // A zero width is refused with bad-args.
        assertEquals("bad-args", host.call("setSurfaceSize", "width", 0, "height", 1).code);
    }

    @Test
    public void disposeTearsTheEngineDown() {
        host.call("initialize");
        assertEquals("success", host.call("dispose").kind);
        assertEquals("not-initialized", host.call("connect", "url", "file:///x.mkv").code);
        // After dispose, the latency getter answers -1 instead of failing.
        assertEquals(-1L, host.call("getFirstSinkBufferLatencyMs").value);
    }

    @Test
    public void detachRemovesTheHandlers() {
        host.detach();
        assertNull(host.messenger.getMessageHandler("gst_media_engine/methods"));
        assertNull(host.eventHandler());
        // Attaches a fresh host again so the @After detach has an attached host to detach.
        attach();
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", host.call("nosuch").kind);
    }

    @Test
    public void eventsReachOnlyAListener() {
        host.call("initialize");
        host.call("connect", "url", "nourl");
        host.pump(100);
        List<Object> codes = events("error", "code");
        assertEquals(List.of("bad-uri"), codes);
        // After onCancel, the same failing connect adds no event, so the error codes stay as they
        // were.
        host.eventHandler().onCancel(null);
        host.call("connect", "url", "nourl");
        host.pump(100);
        assertEquals(codes, events("error", "code"));
    }
}
