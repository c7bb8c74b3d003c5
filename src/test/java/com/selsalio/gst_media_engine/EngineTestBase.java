/*
 * Gives every test a fresh ExampleHost, attached before the test and detached after it. Helpers
 * read the events the host has collected, pump until one appears, make small H.264 clips with
 * GStreamer once under target/test-media, and list the track types of a file. clip and tracks run
 * their pipelines to the end before returning, waiting on ShadowNativeBridge.Ended for end of
 * stream or an error.
 */
package com.selsalio.gst_media_engine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.freedesktop.gstreamer.Element;
import org.freedesktop.gstreamer.ElementFactory;
import org.freedesktop.gstreamer.GStreamer;
import org.freedesktop.gstreamer.Gst;
import org.freedesktop.gstreamer.Pipeline;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The plugin attached to the example's host, and short clips that GStreamer makes for the tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {
    /**
     * Resolved against the working directory once, when the class loads.
     */
    static final File MEDIA = new File("target", "test-media").getAbsoluteFile();

    ExampleHost host;

    @Before
    public void attach() {
        host = new ExampleHost();
        host.start();
    }

    @After
    public void detach() {
        host.detach();
    }

    /** The values of {@code key} in the events of {@code type} so far, in order. */
    List<Object> events(String type, String key) {
        // Every event is expected to be a Map. An event of that type without the key adds null.
        List<Object> values = new ArrayList<>();
        for (Object event : host.events) {
            Map<?, ?> map = (Map<?, ?>) event;
            if (type.equals(map.get("type"))) {
                values.add(map.get(key));
            }
        }
        return values;
    }

    boolean awaitEvent(String type, String key, Object value) {
        // Rescans all events each round, so an event that arrived before this call also counts.
        // Returns false after 10 s.
        return host.pumpUntil(() -> events(type, key).contains(value), 10_000);
    }

    /** A clip of videotestsrc's {@code pattern}, H.264 in {@code name}'s container, made once. */
    static String clip(String name, String pattern, int seconds) {
        File file = new File(MEDIA, name);
        // An existing file is reused as it is, so a clip from an earlier run or from another test
        // class is not made again.
        if (!file.exists()) {
            MEDIA.mkdirs();
            GStreamer.init(RuntimeEnvironment.getApplication());
            // At 25 frames a second, 3 seconds ask for 75 buffers. A name ending in .mp4 gets
            // mp4mux; any other name gets matroskamux.
            run((Pipeline) Gst.parseLaunch("videotestsrc pattern=" + pattern
                    + " num-buffers=" + seconds * 25 + " ! video/x-raw,width=160,height=120,framerate=25/1 ! x264enc"
                    + (name.endsWith(".mp4") ? " ! mp4mux" : " ! matroskamux")
                    + " ! filesink location=" + file));
        }
        return file.getPath();
    }

    /** Plays {@code p} to its end. */
    private static void run(Pipeline p) {
        // Created before play so that a quick end of stream is not missed. The pipeline is stopped
        // whether it ended cleanly, with an error, or after 30 s.
        ShadowNativeBridge.Ended ended = new ShadowNativeBridge.Ended(p);
        p.play();
        ended.cleanly(30);
        p.stop();
    }

    /** The media types of the tracks in a file, sorted: video/x-h264, audio/mpeg. */
    static List<String> tracks(String path) {
        GStreamer.init(RuntimeEnvironment.getApplication());
        Pipeline p = (Pipeline) Gst.parseLaunch("filesrc location=" + path + " ! parsebin name=parse");
        // Pads are added on GStreamer's streaming threads, hence the synchronized list.
        List<String> tracks = Collections.synchronizedList(new ArrayList<>());
        p.getElementByName("parse").connect((Element.PAD_ADDED) (element, pad) -> {
            tracks.add(pad.getCurrentCaps().getStructure(0).getName());
            Element sink = ElementFactory.make("fakesink", null);
            // With async off, the newly added sink does not wait for preroll, so this late branch
            // doesn't hold up the pipeline's state change.
            sink.set("async", false);
            p.add(sink);
            sink.syncStateWithParent();
            pad.link(sink.getStaticPad("sink"));
        });
        run(p);
        // Reverse order puts video/x-h264 before audio/mpeg, matching how the tests write the
        // expected list.
        Collections.sort(tracks, Collections.reverseOrder());
        return tracks;
    }
}
