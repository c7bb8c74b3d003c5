// The start: does the Flutter host's part for the plugin, under Robolectric (the Android host here).
//   mvn test -Dtest=ExampleHost -Dcalls=FILE
// FILE holds one call a line, "method key=value ..." (whole numbers, true/false, else text),
// "sleep MS" to let the engine run while the main looper is pumped, and "#" comments.
package com.selsalio.gst_media_engine;

import android.Manifest;
import android.app.Application;
import android.graphics.SurfaceTexture;

import static org.robolectric.Shadows.shadowOf;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives GstMediaEnginePlugin as the Flutter engine would. start attaches it and listens to its
 * events, call sends one method call and waits for the reply, and pump and pumpUntil keep the main
 * looper turning so that replies and events posted from the engine's threads arrive. The tests
 * reach it through EngineTestBase, and run replays a call file.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    final BinaryMessenger messenger = new BinaryMessenger();
    final GstMediaEnginePlugin plugin = new GstMediaEnginePlugin();
    /**
     * Every event from the event channel, in the order it arrived. It only grows, so a later check
     * still sees earlier events.
     */
    final List<Object> events = new ArrayList<>();
    /**
     * Starts at 1, so the first texture the plugin asks for gets id 1 and the next gets 2.
     */
    private long nextTextureId = 1;
    /**
     * Set only by run, so tests that drive the host directly print nothing.
     */
    private boolean echo;

    /** Hands out SurfaceTextures with increasing ids, as the Flutter engine does. */
    private final TextureRegistry textures = () -> {
        // Post-increment: this entry keeps the id from before the counter moves on.
        long id = nextTextureId++;
        SurfaceTexture texture = new SurfaceTexture(0);
        return new TextureRegistry.SurfaceTextureEntry() {
            @Override
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            @Override
            public long id() {
                return id;
            }

            @Override
            public void release() {
                // Releases the same SurfaceTexture that surfaceTexture() hands out.
                texture.release();
            }
        };
    };

    /**
     * One binding for the host's whole life, so onDetachedFromEngine gets the same context,
     * messenger and registry as onAttachedToEngine.
     */
    private final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(
            RuntimeEnvironment.getApplication(), messenger, textures);

    /** The reply to one method call. */
    static final class Reply implements MethodChannel.Result {
        /**
         * Stays null until the plugin answers. call waits on this, and toString shows it as no
         * reply.
         */
        String kind;
        Object value;
        String code;

        @Override
        public void success(Object result) {
            value = result;
            kind = "success";
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            value = errorMessage;
            kind = "error";
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            // For example, error("bad-args", "width", null) prints as error bad-args: width, and
            // success(7) prints as success 7.
            return kind == null ? "no reply" : kind.equals("error") ? "error " + code + ": " + value
                    : kind.equals("success") ? "success " + value : kind;
        }
    }

    /** Attaches the plugin, grants RECORD_AUDIO as the app's user would, and listens to events. */
    void start() {
        // Attaching comes first because the events handler looked up below only exists once the
        // plugin is attached. After detach it is null, as a test checks.
        plugin.onAttachedToEngine(binding);
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The sink gets every event the plugin sends from now on; nothing sent before this point
        // lands in events.
        eventHandler().onListen(null, event -> {
            events.add(event);
            if (echo) {
                System.out.println("event " + event);
            }
        });
    }

    void detach() {
        plugin.onDetachedFromEngine(binding);
        // Half a second of pumping after the detach lets replies and events already posted to the
        // main looper be delivered.
        pump(500);
    }

    EventChannel.StreamHandler eventHandler() {
        return (EventChannel.StreamHandler) messenger.getMessageHandler("gst_media_engine/events");
    }

    /** Sends one call over the method channel and pumps the main looper until it is answered. */
    Reply call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Keys and values alternate, so an odd count throws at i + 1. A key given twice keeps its
        // last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        ((MethodChannel.MethodCallHandler) messenger.getMessageHandler("gst_media_engine/methods"))
                .onMethodCall(new MethodCall(method, arguments), reply);
        // A call that is not answered within a minute comes back with kind still null instead of
        // throwing.
        pumpUntil(() -> reply.kind != null, 60_000);
        return reply;
    }

    /** Lets the engine run for {@code ms} while the main looper delivers replies and events. */
    void pump(long ms) {
        pumpUntil(() -> false, ms);
    }

    boolean pumpUntil(BooleanSupplier done, long ms) {
        long deadline = System.currentTimeMillis() + ms;
        // The condition is checked before the deadline, so one that already holds returns true
        // even when ms is 0. pump passes a condition that is never true, so it always runs its
        // full time (about ms / 5 rounds) and returns false.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            // Runs what has been posted to the main looper, such as replies handed over from the
            // engine's threads. The 5 ms sleep then gives those threads time to post more.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up, reporting the condition as not met.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("run with -Dcalls=FILE");
        }
        echo = true;
        start();
        for (String line : Files.readAllLines(Path.of(calls))) {
            // Stripping first stops leading spaces from producing an empty first word. A blank
            // line still splits into one empty word and is skipped.
            String[] words = line.strip().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            if (words[0].equals("sleep")) {
                // A sleep line without a number throws ArrayIndexOutOfBoundsException and ends the
                // run.
                pump(Long.parseLong(words[1]));
                continue;
            }
            List<Object> arguments = new ArrayList<>();
            for (int i = 1; i < words.length; i++) {
                String[] pair = words[i].split("=", 2);
                arguments.add(pair[0]);
                // A word without = becomes a key whose value is the empty text.
                arguments.add(value(pair.length > 1 ? pair[1] : ""));
            }
            System.out.println(words[0] + " -> " + call(words[0], arguments.toArray()));
        }
        detach();
    }

    private static Object value(String text) {
        // Only the exact lower-case words count; TRUE stays text.
        if (text.equals("true") || text.equals("false")) {
            return Boolean.parseBoolean(text);
        }
        try {
            long number = Long.parseLong(text);
            // Numbers that fit an int become Integer and the rest become Long: 640 gives Integer
            // 640, 5000000000 gives Long. Text such as 1.5, or a number too long for a long, falls
            // into the catch and stays a String.
            return number == (int) number ? (Object) (int) number : (Object) number;
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
