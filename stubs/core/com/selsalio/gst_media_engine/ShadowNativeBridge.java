// Replacement for the native media core (libgst_media_engine.so, native code that can't be built or
// run here): a Robolectric shadow of NativeBridge whose methods answer the Kotlin object's external
// funs. It does the media work with Debian's GStreamer through gst1-java-core and reports through
// NativeBridge.listener. Registered in src/test/resources/robolectric.properties.
package com.selsalio.gst_media_engine;

import android.view.Surface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.freedesktop.gstreamer.Buffer;
import org.freedesktop.gstreamer.Bus;
import org.freedesktop.gstreamer.Caps;
import org.freedesktop.gstreamer.Element;
import org.freedesktop.gstreamer.ElementFactory;
import org.freedesktop.gstreamer.FlowReturn;
import org.freedesktop.gstreamer.Format;
import org.freedesktop.gstreamer.GStreamer;
import org.freedesktop.gstreamer.Gst;
import org.freedesktop.gstreamer.PadProbeReturn;
import org.freedesktop.gstreamer.PadProbeType;
import org.freedesktop.gstreamer.Pipeline;
import org.freedesktop.gstreamer.Sample;
import org.freedesktop.gstreamer.State;
import org.freedesktop.gstreamer.StateChangeReturn;
import org.freedesktop.gstreamer.Structure;
import org.freedesktop.gstreamer.elements.AppSink;
import org.freedesktop.gstreamer.elements.AppSrc;
import org.freedesktop.gstreamer.elements.PlayBin;
import org.freedesktop.gstreamer.elements.URIDecodeBin;
import org.freedesktop.gstreamer.event.SeekFlags;
import org.freedesktop.gstreamer.lowlevel.GstNative;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeBridge.class)
public class ShadowNativeBridge {
    // Result codes, one cause each (README lists them); 3 is the plugin's own "no engine".
    static final int OK = 0, NOT_CONNECTED = 1, ALREADY_RECORDING = 2, NOTHING_RECORDING = 4,
            CANNOT_WRITE = 5, FINALIZE_FAILED = 6, BAD_URI = 7, NO_FRAME = 8, SOURCE_UNREADABLE = 9;
    // connectionState and playerState values.
    static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2, FAILED = 3;
    static final int PAUSED = 1, PLAYING = 2, ENDED = 3, PLAYER_ERROR = 4;
    /** The GStreamer elements that this core builds its pipelines from, for the smoke gate. */
    static final String[] ELEMENTS = {"uridecodebin", "avdec_h264", "videoconvert", "appsink",
            "appsrc", "x264enc", "matroskamux", "filesink", "filesrc", "matroskademux", "queue",
            "mp4mux", "playbin", "fakesink"};

    /** gst_uri_protocol_is_supported, which gst1-java-core doesn't bind. */
    public interface UriApi extends com.sun.jna.Library {
        boolean gst_uri_protocol_is_supported(int type, String protocol);
    }

    private static final int GST_URI_SRC = 2;
    private static UriApi uriApi;
    private static final AtomicLong nextHandle = new AtomicLong();
    private static final Map<Long, Engine> engines = new ConcurrentHashMap<>();
    private static final Map<Long, Player> players = new ConcurrentHashMap<>();

    private static final class Engine {
        final long handle;
        Surface surface;
        Pipeline stream;
        long connectNanos;
        volatile long handshakeMs = -1, firstSinkBufferMs = -1, firstRenderedFrameMs = -1;
        volatile long startRecordMs = -1, stopRecordMs = -1;
        byte[] frame;
        String frameCaps;
        byte[] asc;
        int sampleRate, channels;
        volatile Recording recording;

        Engine(long handle) {
            this.handle = handle;
        }
    }

    private static final class Recording {
        final Pipeline pipeline;
        final AppSrc video, audio;
        final Ended ended;
        final CountDownLatch drained = new CountDownLatch(1);
        final long startNanos = System.nanoTime();
        final int sampleRate;
        long audioSamples;
        String videoCaps;

        Recording(Pipeline pipeline, int sampleRate) {
            this.pipeline = pipeline;
            this.video = (AppSrc) pipeline.getElementByName("video");
            this.audio = (AppSrc) pipeline.getElementByName("audio");
            this.ended = new Ended(pipeline);
            this.sampleRate = sampleRate;
        }

        synchronized void pushVideo(byte[] frame, String caps) {
            if (!caps.equals(videoCaps)) {
                video.setCaps(Caps.fromString(caps));
                videoCaps = caps;
            }
            Buffer buffer = buffer(frame);
            buffer.setPresentationTimestamp(System.nanoTime() - startNanos);
            video.pushBuffer(buffer);
        }
    }

    private static final class Player {
        Surface surface;
        PlayBin bin;
        int reported;
    }

    /** Counts down when the pipeline's bus reports end of stream or an error. */
    static final class Ended {
        final CountDownLatch latch = new CountDownLatch(1);
        volatile String error;

        Ended(Pipeline pipeline) {
            pipeline.getBus().connect((Bus.EOS) source -> latch.countDown());
            pipeline.getBus().connect((Bus.ERROR) (source, code, message) -> {
                error = message;
                latch.countDown();
            });
        }

        /** True when the pipeline ended without an error within {@code seconds}. */
        boolean cleanly(long seconds) {
            try {
                return latch.await(seconds, TimeUnit.SECONDS) && error == null;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    // ── Engine ──────────────────────────────────────────────────────────────

    @Implementation
    protected long nativeCreate() {
        long handle = nextHandle.incrementAndGet();
        engines.put(handle, new Engine(handle));
        return handle;
    }

    @Implementation
    protected void nativeSetSurface(long handle, Surface surface) {
        // Kept: the host has no window for the frames to be drawn into.
        engine(handle).surface = surface;
    }

    @Implementation
    protected void nativeDestroy(long handle) {
        if (engine(handle).stream != null) {
            nativeDisconnect(handle);
        } else {
            finishRecording(engine(handle));
        }
        engines.remove(handle);
    }

    @Implementation
    protected String nativeRunSmokeGate() {
        StringBuilder report = new StringBuilder();
        boolean ok = true;
        for (String name : ELEMENTS) {
            boolean present = ElementFactory.find(name) != null;
            ok &= present;
            report.append('\n').append(name).append(present ? ": present" : ": missing");
        }
        return (ok ? "OK" : "FAIL") + report;
    }

    @Implementation
    protected boolean nativeConnect(long handle, String url) {
        if (!playable(url)) {
            listener(l -> l.onError(handle, "bad-uri", "not a URI that can be played: " + url));
            return false;
        }
        Engine e = engine(handle);
        if (e.stream != null) {
            nativeDisconnect(handle);
        }
        synchronized (e) {
            e.connectNanos = System.nanoTime();
            e.handshakeMs = e.firstSinkBufferMs = e.firstRenderedFrameMs = -1;
            e.frame = null;
        }
        listener(l -> l.onState(handle, CONNECTING));
        startStream(e, url);
        return true;
    }

    @Implementation
    protected void nativeDisconnect(long handle) {
        Engine e = engine(handle);
        finishRecording(e);
        Pipeline stream;
        synchronized (e) {
            stream = e.stream;
            e.stream = null;
        }
        if (stream != null) {
            stream.stop();
        }
        listener(l -> l.onState(handle, DISCONNECTED));
    }

    @Implementation
    protected int nativeUpdateSource(long handle, String url) {
        Engine e = engine(handle);
        Pipeline old = e.stream;
        if (old == null) {
            return NOT_CONNECTED;
        }
        if (!playable(url)) {
            return BAD_URI;
        }
        startStream(e, url);
        old.stop();
        return OK;
    }

    @Implementation
    protected int nativeSnapshot(long handle, String path) {
        Engine e = engine(handle);
        byte[] frame;
        int width, height;
        synchronized (e) {
            if (e.frame == null) {
                return NO_FRAME;
            }
            frame = e.frame;
            Structure s = Caps.fromString(e.frameCaps).getStructure(0);
            width = s.getInteger("width");
            height = s.getInteger("height");
        }
        // The frames are BGRx: read as little-endian ints they are 0xxxRRGGBB.
        int[] pixels = new int[width * height];
        ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(pixels);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        try {
            return ImageIO.write(image, "jpg", new File(path)) ? OK : CANNOT_WRITE;
        } catch (Exception ex) {
            return CANNOT_WRITE;
        }
    }

    @Implementation
    protected long nativeGetHandshakeLatencyMs(long handle) {
        return engine(handle).handshakeMs;
    }

    @Implementation
    protected long nativeGetFirstSinkBufferLatencyMs(long handle) {
        return engine(handle).firstSinkBufferMs;
    }

    @Implementation
    protected long nativeGetFirstRenderedFrameLatencyMs(long handle) {
        return engine(handle).firstRenderedFrameMs;
    }

    private static boolean playable(String url) {
        try {
            String scheme = new URI(url).getScheme();
            synchronized (ShadowNativeBridge.class) {
                if (uriApi == null) {
                    uriApi = GstNative.load("gstreamer", UriApi.class);
                }
            }
            return scheme != null && uriApi.gst_uri_protocol_is_supported(GST_URI_SRC, scheme);
        } catch (URISyntaxException ex) {
            return false;
        }
    }

    /** Plays {@code url} into an appsink whose frames count as rendered; it becomes e.stream. */
    private static void startStream(Engine e, String url) {
        Pipeline p = (Pipeline) Gst.parseLaunch("uridecodebin name=src ! videoconvert"
                + " ! video/x-raw,format=BGRx ! appsink name=sink emit-signals=true");
        URIDecodeBin source = (URIDecodeBin) p.getElementByName("src");
        source.set("uri", url);
        source.connect((URIDecodeBin.SOURCE_SETUP) (bin, element) -> {
            if (e.handshakeMs < 0) {
                e.handshakeMs = msSince(e.connectNanos);
            }
        });
        ((AppSink) p.getElementByName("sink")).connect((AppSink.NEW_SAMPLE) sink -> {
            Sample sample = sink.pullSample();
            onFrame(e, sample);
            sample.dispose();
            return FlowReturn.OK;
        });
        p.getBus().connect((Bus.EOS) src -> streamEnded(e, p, null));
        p.getBus().connect((Bus.ERROR) (src, code, message) -> streamEnded(e, p, message));
        synchronized (e) {
            e.stream = p;
        }
        p.play();
    }

    private static void onFrame(Engine e, Sample sample) {
        if (e.firstSinkBufferMs < 0) {
            e.firstSinkBufferMs = msSince(e.connectNanos);
            listener(l -> l.onFirstSinkBuffer(e.handle, e.firstSinkBufferMs));
        }
        Buffer buffer = sample.getBuffer();
        ByteBuffer mapped = buffer.map(false);
        byte[] frame = new byte[mapped.remaining()];
        mapped.get(frame);
        buffer.unmap();
        String caps = sample.getCaps().toString();
        synchronized (e) {
            e.frame = frame;
            e.frameCaps = caps;
        }
        Recording recording = e.recording;
        if (recording != null) {
            recording.pushVideo(frame, caps);
        }
        if (e.firstRenderedFrameMs < 0) {
            e.firstRenderedFrameMs = msSince(e.connectNanos);
            listener(l -> l.onState(e.handle, CONNECTED));
            listener(l -> l.onFirstRenderedFrame(e.handle, e.firstRenderedFrameMs));
        }
    }

    /** End of stream or an error of the engine's current stream; a replaced one says nothing. */
    private static void streamEnded(Engine e, Pipeline p, String error) {
        synchronized (e) {
            if (e.stream != p) {
                return;
            }
            e.stream = null;
        }
        p.stop();
        if (error != null) {
            listener(l -> l.onError(e.handle, "stream-error", error));
        }
        listener(l -> l.onState(e.handle, error != null ? FAILED : DISCONNECTED));
    }

    // ── Recording ───────────────────────────────────────────────────────────

    @Implementation
    protected void nativeSetAudioConfig(long handle, byte[] asc, int sampleRate, int channels) {
        Engine e = engine(handle);
        e.asc = asc;
        e.sampleRate = sampleRate;
        e.channels = channels;
    }

    @Implementation
    protected int nativeStartRecord(long handle, String path) {
        long start = System.nanoTime();
        Engine e = engine(handle);
        if (e.stream == null) {
            return NOT_CONNECTED;
        }
        if (e.recording != null) {
            return ALREADY_RECORDING;
        }
        String description = "appsrc name=video is-live=true format=time ! videoconvert ! video/x-raw,format=I420"
                + " ! x264enc tune=zerolatency speed-preset=ultrafast ! matroskamux name=mux"
                + " ! filesink name=file";
        if (e.asc != null) {
            // Bounded: a capture that runs ahead of the video waits for the writer.
            description += " appsrc name=audio format=time block=true max-bytes=65536 ! mux.audio_%u";
        }
        Pipeline p = (Pipeline) Gst.parseLaunch(description);
        Element file = p.getElementByName("file");
        file.set("location", path);
        file.getStaticPad("sink").addProbe(PadProbeType.BUFFER, (pad, info) -> {
            e.startRecordMs = msSince(start);
            return PadProbeReturn.REMOVE;
        });
        Recording recording = new Recording(p, e.sampleRate);
        if (recording.audio != null) {
            StringBuilder codecData = new StringBuilder();
            for (byte b : e.asc) {
                codecData.append(String.format("%02x", b));
            }
            recording.audio.setCaps(Caps.fromString("audio/mpeg,mpegversion=4,stream-format=raw,"
                    + "framed=true,rate=" + e.sampleRate + ",channels=" + e.channels
                    + ",codec_data=(buffer)" + codecData));
        }
        if (p.play() == StateChangeReturn.FAILURE) {
            p.stop();
            return CANNOT_WRITE;
        }
        e.recording = recording;
        listener(l -> l.onRecordingState(handle, 1));
        return OK;
    }

    @Implementation
    protected void nativePushAudioAu(long handle, byte[] data, int sampleCount) {
        Recording r = engine(handle).recording;
        if (r == null || r.audio == null) {
            return;
        }
        Buffer buffer = buffer(data);
        synchronized (r) {
            buffer.setPresentationTimestamp(r.audioSamples * 1_000_000_000L / r.sampleRate);
            buffer.setDuration(sampleCount * 1_000_000_000L / r.sampleRate);
            r.audioSamples += sampleCount;
        }
        r.audio.pushBuffer(buffer);
    }

    @Implementation
    protected void nativeAudioDrainComplete(long handle) {
        Recording r = engine(handle).recording;
        if (r != null && r.audio != null) {
            r.audio.endOfStream();
            r.drained.countDown();
        }
    }

    @Implementation
    protected int nativeStopRecord(long handle) {
        return finishRecording(engine(handle));
    }

    @Implementation
    protected long nativeGetStartRecordLatencyMs(long handle) {
        return engine(handle).startRecordMs;
    }

    @Implementation
    protected long nativeGetStopRecordLatencyMs(long handle) {
        return engine(handle).stopRecordMs;
    }

    /** Ends the video, waits a bounded time for the audio's drain, and finalizes the file. */
    private static int finishRecording(Engine e) {
        Recording r = e.recording;
        if (r == null) {
            return NOTHING_RECORDING;
        }
        long start = System.nanoTime();
        r.video.endOfStream();
        try {
            if (r.audio != null && !r.drained.await(2, TimeUnit.SECONDS)) {
                r.audio.endOfStream();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        boolean finalized = r.ended.cleanly(10);
        e.recording = null;
        r.pipeline.stop();
        e.stopRecordMs = msSince(start);
        listener(l -> l.onRecordingState(e.handle, 0));
        return finalized ? OK : FINALIZE_FAILED;
    }

    @Implementation
    protected int nativeExportToMp4(String srcPath, String dstPath) {
        GStreamer.init(null);
        if (!new File(srcPath).canRead()) {
            return SOURCE_UNREADABLE;
        }
        Pipeline p = (Pipeline) Gst.parseLaunch("filesrc name=src ! matroskademux name=demux"
                + " mp4mux name=mux ! filesink name=dst");
        p.getElementByName("src").set("location", srcPath);
        p.getElementByName("dst").set("location", dstPath);
        Element mux = p.getElementByName("mux");
        // Every track that the demuxer finds goes through a queue into the MP4, as it is.
        p.getElementByName("demux").connect((Element.PAD_ADDED) (demux, pad) -> {
            Element queue = ElementFactory.make("queue", null);
            // Unbounded: while the muxer waits for a track that ended early, the others go on.
            queue.set("max-size-buffers", 0);
            queue.set("max-size-bytes", 0);
            queue.set("max-size-time", 0L);
            p.add(queue);
            queue.syncStateWithParent();
            String kind = pad.getName().startsWith("video") ? "video_%u" : "audio_%u";
            pad.link(queue.getStaticPad("sink"));
            queue.getStaticPad("src").link(mux.getRequestPad(kind));
        });
        Ended ended = new Ended(p);
        if (p.play() == StateChangeReturn.FAILURE) {
            p.stop();
            return CANNOT_WRITE;
        }
        boolean done = ended.cleanly(60);
        p.stop();
        return done ? OK : FINALIZE_FAILED;
    }

    // ── Player ──────────────────────────────────────────────────────────────

    @Implementation
    protected long nativePlayerCreate() {
        long handle = nextHandle.incrementAndGet();
        players.put(handle, new Player());
        return handle;
    }

    @Implementation
    protected void nativePlayerSetSurface(long handle, Surface surface) {
        players.get(handle).surface = surface;
    }

    @Implementation
    protected boolean nativePlayerOpen(long handle, String path) {
        Player player = players.get(handle);
        PlayBin bin = new PlayBin("player-" + handle, new File(path).toURI());
        // No window and no audio device here: the frames and samples end in clock-synced sinks.
        Element video = ElementFactory.make("fakesink", null);
        Element audio = ElementFactory.make("fakesink", null);
        video.set("sync", true);
        audio.set("sync", true);
        bin.setVideoSink(video);
        bin.setAudioSink(audio);
        Bus bus = bin.getBus();
        bus.connect((Bus.STATE_CHANGED) (source, old, current, pending) -> {
            if (source.equals(bin) && (current == State.PAUSED || current == State.PLAYING)) {
                playerState(handle, player, current == State.PLAYING ? PLAYING : PAUSED);
            }
        });
        bus.connect((Bus.EOS) source -> playerState(handle, player, ENDED));
        bus.connect((Bus.ERROR) (source, code, message) -> playerState(handle, player, PLAYER_ERROR));
        player.bin = bin;
        if (bin.pause() == StateChangeReturn.FAILURE
                || bin.getState(TimeUnit.SECONDS.toNanos(10)) != State.PAUSED) {
            playerState(handle, player, PLAYER_ERROR);
            bin.stop();
            return false;
        }
        return true;
    }

    @Implementation
    protected void nativePlayerPlay(long handle) {
        players.get(handle).bin.play();
    }

    @Implementation
    protected void nativePlayerPause(long handle) {
        players.get(handle).bin.pause();
    }

    @Implementation
    protected void nativePlayerSeek(long handle, long positionNs) {
        PlayBin bin = players.get(handle).bin;
        bin.seekSimple(Format.TIME, EnumSet.of(SeekFlags.FLUSH, SeekFlags.ACCURATE), positionNs);
        // The flushing seek completes when the pipeline has prerolled at the new position.
        bin.getState(TimeUnit.SECONDS.toNanos(5));
    }

    @Implementation
    protected long nativePlayerPosition(long handle) {
        return players.get(handle).bin.queryPosition(Format.TIME);
    }

    @Implementation
    protected long nativePlayerDuration(long handle) {
        return players.get(handle).bin.queryDuration(Format.TIME);
    }

    @Implementation
    protected void nativePlayerClose(long handle) {
        Player player = players.remove(handle);
        if (player != null && player.bin != null) {
            player.bin.stop();
        }
    }

    /** Reports a player state once each time it changes, until the player is closed. */
    private static void playerState(long handle, Player player, int state) {
        synchronized (player) {
            if (players.get(handle) != player || player.reported == state) {
                return;
            }
            player.reported = state;
        }
        listener(l -> l.onPlayerState(handle, state));
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private static Engine engine(long handle) {
        return engines.get(handle);
    }

    private static void listener(Consumer<NativeBridge.NativeBridgeListener> event) {
        NativeBridge.NativeBridgeListener l = NativeBridge.INSTANCE.getListener();
        if (l != null) {
            event.accept(l);
        }
    }

    private static long msSince(long nanos) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - nanos);
    }

    private static Buffer buffer(byte[] data) {
        Buffer buffer = new Buffer(data.length);
        buffer.map(true).put(data);
        buffer.unmap();
        return buffer;
    }
}
