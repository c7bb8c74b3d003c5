package com.selsalio.gst_media_engine;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.view.TextureRegistry;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;

import mediaengine.AudioCapture;

import org.freedesktop.gstreamer.GStreamer;

/**
 * Android Flutter plugin backed by the native GStreamer media engine.
 *
 * {@code initialize} creates the engine and its Flutter texture; {@code connect} and
 * {@code disconnect} drive the bridge; engine events are forwarded to Dart as
 * {@link EventChannel} payloads.
 */
public final class GstMediaEnginePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler,
        EventChannel.StreamHandler, NativeBridge.NativeBridgeListener {

    private static final String METHOD_CHANNEL = "gst_media_engine/methods";
    private static final String EVENT_CHANNEL = "gst_media_engine/events";
    /**
     * Default buffer size for both textures until setSurfaceSize changes the engine's texture.
     */
    private static final int DEFAULT_SURFACE_WIDTH = 1280;
    private static final int DEFAULT_SURFACE_HEIGHT = 1280;

    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    private Context applicationContext;
    private TextureRegistry textureRegistry;

    /**
     * All replies and events go through this handler, because Flutter's Result and EventSink must
     * be used on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Serial executor that runs the blocking native engine and player calls
     * off the main thread.
     */
    private final ExecutorService engineExecutor =
            Executors.newSingleThreadExecutor(runnable ->
                    new Thread(runnable, "gst-media-engine-bridge"));

    // The native handles are read and written from the engine executor as
    // well as the main thread, so they are volatile. Surface/texture objects
    // are only touched on the main thread.
    private volatile long engineHandle;
    private TextureRegistry.SurfaceTextureEntry textureEntry;
    private Surface surface;
    private EventChannel.EventSink eventSink;

    // ── Player instance ─────────────────────────────────────────────────────
    // Single independent player with its own Flutter texture, sharing the
    // engine executor. Player-surface state mirrors the engine's
    // textureEntry/surface pair above.
    private static final long NS_PER_MS = 1_000_000L;
    private volatile long playerHandle;
    private TextureRegistry.SurfaceTextureEntry playerTextureEntry;
    private Surface playerSurface;

    // ── Microphone capture + AAC-LC encoding for recordings ─────────────────
    private volatile boolean audioEnabled = true; // call before startRecord() to take effect.
    private AudioCapture audioCapture;


    // ── NativeBridgeListener ────────────────────────────────────────────────

    @Override
    public void onState(long handle, int state) {
        emitEvent(Map.of("type", "connectionState", "state", state));
    }

    @Override
    public void onError(long handle, String code, String message) {
        emitEvent(Map.of("type", "error", "code", code, "message", message));
    }

    @Override
    public void onRecordingState(long handle, int state) {
        emitEvent(Map.of("type", "recordingState", "state", state));
    }

    @Override
    public void onPlayerState(long handle, int state) {
        emitEvent(Map.of("type", "playerState", "state", state));
    }

    @Override
    public void onFirstRenderedFrame(long handle, long latencyMs) {
        emitEvent(Map.<String, Object>of(
                "type", "firstRenderedFrame",
                "latencyMs", latencyMs,
                // connect() handshake latency measured by the native engine.
                "handshakeMs", NativeBridge.INSTANCE.nativeGetHandshakeLatencyMs(handle)));
    }

    @Override
    public void onFirstSinkBuffer(long handle, long latencyMs) {
        emitEvent(Map.of("type", "firstSinkBuffer", "latencyMs", latencyMs));
    }

    // ── FlutterPlugin lifecycle ──────────────────────────────────────────────

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        applicationContext = binding.getApplicationContext();
        textureRegistry = binding.getTextureRegistry();

        methodChannel = new MethodChannel(binding.getBinaryMessenger(), METHOD_CHANNEL);
        methodChannel.setMethodCallHandler(this);

        eventChannel = new EventChannel(binding.getBinaryMessenger(), EVENT_CHANNEL);
        eventChannel.setStreamHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Tear the engine down on the serial engine executor (not the main
        // thread). Tasks are FIFO, so any queued engine call finishes before
        // this runs.
        engineExecutor.execute(this::disposeEngineBlocking);
        // shutdown() still runs the queued dispose task but rejects later execute() calls. Any
        // method call that arrives after detach throws RejectedExecutionException instead of
        // queuing.
        engineExecutor.shutdown();
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        applicationContext = null;
        textureRegistry = null;
    }

    // ── EventChannel.StreamHandler ──────────────────────────────────────────

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

    // ── MethodChannel dispatch ──────────────────────────────────────────────

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        switch (call.method) {
            case "initialize" -> initialize(result);
            case "connect" -> {
                String url = call.argument("url");
                if (url == null || url.isEmpty()) {
                    result.error("bad-args", "connect requires a non-empty 'url'", null);
                } else {
                    connect(url, result);
                }
            }
            case "disconnect" -> disconnect(result);
            case "startRecord" -> {
                String fileName = call.argument("fileName");
                if (fileName == null || fileName.isEmpty()) {
                    result.error("bad-args", "startRecord requires a non-empty 'fileName'", null);
                } else {
                    startRecord(fileName, call.argument("directory"), result);
                }
            }
            case "stopRecord" -> stopRecord(result);
            case "getStartRecordLatencyMs" -> getStartRecordLatencyMs(result);
            case "getStopRecordLatencyMs" -> getStopRecordLatencyMs(result);
            case "snapshot" -> snapshot(call.argument("directory"), result);
            case "updateSource" -> {
                String url = call.argument("url");
                if (url == null || url.isEmpty()) {
                    result.error("bad-args", "updateSource requires a non-empty 'url'", null);
                } else {
                    updateSource(url, result);
                }
            }
            case "setAudioEnabled" -> {
                Boolean enabled = call.argument("enabled");
                // A missing "enabled" argument counts as true. The flag is read only by the next
                // startRecord, so changing it mid-recording has no effect.
                audioEnabled = enabled == null || enabled;
                result.success(null);
            }
            case "getFirstSinkBufferLatencyMs" -> getFirstSinkBufferLatencyMs(result);
            case "getFirstRenderedFrameLatencyMs" -> getFirstRenderedFrameLatencyMs(result);
            case "setSurfaceSize" -> {
                Integer width = call.argument("width");
                Integer height = call.argument("height");
                if (width == null || height == null || width <= 0 || height <= 0) {
                    result.error("bad-args", "setSurfaceSize requires positive width/height", null);
                } else {
                    setSurfaceSize(width, height, result);
                }
            }
            case "exportToMp4" -> {
                String srcPath = call.argument("srcPath");
                String dstPath = call.argument("dstPath");
                if (srcPath == null || srcPath.isEmpty() || dstPath == null || dstPath.isEmpty()) {
                    result.error("bad-args", "exportToMp4 requires 'srcPath' and 'dstPath'",
                            null);
                } else {
                    exportToMp4(srcPath, dstPath, result);
                }
            }
            case "dispose" -> dispose(result);
            case "runSmokeGate" -> runSmokeGate(result);
            case "openPlayer" -> {
                String path = call.argument("path");
                if (path == null || path.isEmpty()) {
                    result.error("bad-args", "openPlayer requires a 'path'", null);
                } else {
                    openPlayer(path, result);
                }
            }
            case "closePlayer" -> closePlayer(result);
            case "playerPlay" -> playerPlay(result);
            case "playerPause" -> playerPause(result);
            case "playerSeek" -> {
                Number positionMs = call.argument("positionMs");
                // Dart numbers may arrive as Integer or Long, so the argument is read as Number.
                playerSeek(positionMs != null ? positionMs.longValue() : 0L, result);
            }
            case "playerPosition" -> playerPosition(result);
            case "playerDuration" -> playerDuration(result);
            default -> result.notImplemented();
        }
    }

    // ── Actions ─────────────────────────────────────────────────────────────

    /**
     * Smoke gate: initializes GStreamer on the engine executor, runs the core's
     * checklist and replies with {@code {ok, report}}. {@code ok} is true when
     * the core's first report line is "OK".
     */
    private void runSmokeGate(@NonNull Result result) {
        Context ctx = applicationContext;
        if (ctx == null) {
            result.error("not-attached", "plugin is not attached to an engine", null);
            return;
        }
        engineExecutor.execute(() -> runSmokeGateOnEngineThread(ctx, result));
    }

    private void runSmokeGateOnEngineThread(@NonNull Context ctx, @NonNull Result result) {
        try {
            NativeBridge.INSTANCE.ensureLoaded();
            GStreamer.init(ctx);
        } catch (Throwable t) {
            // Init failures are replied as success with ok=false, so the caller always receives a
            // report.
            postResultSuccess(result, Map.of(
                    "ok", false,
                    "report", "gstreamer-init: FAIL - " + t.getMessage() + "\n"));
            return;
        }
        String coreReport = NativeBridge.INSTANCE.nativeRunSmokeGate();
        // The first line is the verdict and the rest is the report. For example, "OK\na\nb" gives
        // ok=true and report "a\nb". Without a newline the whole string is the verdict and the
        // report is empty.
        int nl = coreReport.indexOf('\n');
        String firstLine = nl >= 0 ? coreReport.substring(0, nl) : coreReport;
        String rest = nl >= 0 ? coreReport.substring(nl + 1) : "";
        postResultSuccess(result, Map.of("ok", firstLine.equals("OK"), "report", rest));
    }

    /**
     * Loads the native bridge and GStreamer, then creates the engine and its
     * texture; a failure is replied as a MethodChannel error instead of an
     * exception. If already initialized, returns the existing textureId (no
     * duplicate engine).
     */
    private void initialize(@NonNull Result result) {
        Context ctx = applicationContext;
        TextureRegistry registry = textureRegistry;
        if (ctx == null || registry == null) {
            result.error("not-attached", "plugin is not attached to an engine", null);
            return;
        }
        engineExecutor.execute(() -> initializeOnEngineThread(ctx, registry, result));
    }

    /** Runs on {@link #engineExecutor}; the texture part is then posted to the main thread. */
    private void initializeOnEngineThread(Context ctx, TextureRegistry registry,
            @NonNull Result result) {
        try {
            NativeBridge.INSTANCE.ensureLoaded();
            GStreamer.init(ctx);
        } catch (Throwable t) {
            postResultError(result, "gstreamer-init-failed",
                    t.getMessage() != null ? t.getMessage() : "GStreamer.init failed");
            return;
        }
        mainHandler.post(() -> initializeEngineOnMainThread(registry, result));
    }

    private void initializeEngineOnMainThread(TextureRegistry registry, @NonNull Result result) {
        try {
            // Checked on the main thread. A repeated initialize skips creation and replies the
            // existing texture id, so one engine and one texture exist at most.
            if (engineHandle == 0L) {
                // The listener is installed before nativeCreate, so events raised during or after
                // creation reach this plugin.
                NativeBridge.INSTANCE.setListener(this);
                engineHandle = NativeBridge.INSTANCE.nativeCreate();

                TextureRegistry.SurfaceTextureEntry entry = registry.createSurfaceTexture();
                entry.surfaceTexture()
                        .setDefaultBufferSize(DEFAULT_SURFACE_WIDTH, DEFAULT_SURFACE_HEIGHT);
                Surface s = new Surface(entry.surfaceTexture());
                // The Surface wraps the Flutter texture, so engine frames render into the widget
                // with this texture id.
                NativeBridge.INSTANCE.nativeSetSurface(engineHandle, s);

                this.textureEntry = entry;
                this.surface = s;
            }
            result.success(Map.of("textureId", textureEntry.id()));
        } catch (Throwable t) {
            result.error("init-failed",
                    t.getMessage() != null ? t.getMessage() : "initialize failed", null);
        }
    }

    /** Resizes the engine texture's buffer; posted to the main thread. */
    private void setSurfaceSize(int width, int height, @NonNull Result result) {
        mainHandler.post(() -> {
            // Before initialize there is no texture, and the call still replies success without
            // resizing. Only the engine texture is resized, not the player's.
            if (textureEntry != null) {
                SurfaceTexture st = textureEntry.surfaceTexture();
                if (st != null) {
                    st.setDefaultBufferSize(width, height);
                }
            }
            result.success(null);
        });
    }

    /** Takes a JPEG snapshot on the engine executor; replies {@code {result, path}}. */
    private void snapshot(String directory, @NonNull Result result) {
        Context ctx = applicationContext;
        if (ctx == null) {
            result.error("not-attached", "plugin is not attached to an engine", null);
            return;
        }
        File dir = snapshotsRoot(ctx, directory);
        // The name comes from the wall clock at call time, for example snapshot-<millis>.jpg. The
        // path is fixed before the engine task runs.
        File outFile = new File(dir, "snapshot-" + System.currentTimeMillis() + ".jpg");
        String outPath = outFile.getAbsolutePath();
        engineExecutor.execute(() -> {
            long handle = engineHandle;
            if (handle == 0L) {
                postResultError(result, "not-initialized", "call initialize() first");
                return;
            }
            int code = NativeBridge.INSTANCE.nativeSnapshot(handle, outPath);
            if (code == 0) {
                // This branch is reached only for code 0, so "result" is always 0 here.
                postResultSuccess(result, Map.of("result", code, "path", outPath));
            } else {
                postResultError(result, "snapshot-failed", "snapshot result " + code);
            }
        });
    }

    /** Posts {@code result.success(success)} on the main thread. */
    private void postResultSuccess(@NonNull Result result, Object success) {
        mainHandler.post(() -> result.success(success));
    }

    private File snapshotsRoot(@NonNull Context ctx, String directory) {
        File root;
        if (directory != null && !directory.isEmpty()) {
            root = new File(directory);
        } else {
            File externalDir = ctx.getExternalFilesDir(null);
            // getExternalFilesDir returns null when external storage is unavailable, so internal
            // app storage is used instead.
            if (externalDir == null) externalDir = ctx.getFilesDir();
            root = new File(externalDir, "snapshots");
        }
        //noinspection ResultOfMethodCallIgnored
        root.mkdirs();
        return root;
    }

    /** Connects the engine to {@code url}; replies {@code null} on success. */
    private void connect(@NonNull String url, @NonNull Result result) {
        engineExecutor.execute(() -> {
            long handle = engineHandle;
            if (handle == 0L) {
                postResultError(result, "not-initialized", "call initialize() first");
                return;
            }
            // False means the engine refused. Details arrive separately as error events, not in
            // this reply.
            if (NativeBridge.INSTANCE.nativeConnect(handle, url)) {
                postResultSuccess(result, null);
            } else {
                postResultError(result, "connect-failed",
                        "engine rejected connect(); see error events for detail");
            }
        });
    }

    /** Tear down on the (serial) engine executor so it orders after connect(). */
    private void disconnect(@NonNull Result result) {
        engineExecutor.execute(() -> {
            long handle = engineHandle;
            // With no engine this still replies success, so disconnect may be called in any state.
            if (handle != 0L) {
                NativeBridge.INSTANCE.nativeDisconnect(handle);
            }
            postResultSuccess(result, null);
        });
    }

    /** Switches the engine to a new source url; replies {@code {result}}. */
    private void updateSource(@NonNull String url, @NonNull Result result) {
        engineExecutor.execute(() -> {
            long handle = engineHandle;
            if (handle == 0L) {
                postResultError(result, "not-initialized", "call initialize() first");
                return;
            }
            int code = NativeBridge.INSTANCE.nativeUpdateSource(handle, url);
            // The native code is replied as-is, including non-zero codes; it is not turned into an
            // error.
            postResultSuccess(result, Map.of("result", code));
        });
    }

    /** Replies the first-sink-buffer latency in ms, or -1 without an engine. */
    private void getFirstSinkBufferLatencyMs(@NonNull Result result) {
        engineExecutor.execute(() -> {
            long handle = engineHandle;
            // -1 stands for "no engine". Any other value is passed through from the core
            // unchanged.
            postResultSuccess(result,
                    handle != 0L
                            ? NativeBridge.INSTANCE.nativeGetFirstSinkBufferLatencyMs(handle)
                            : -1L);
        });
    }

    /** Replies the first-rendered-frame latency in ms, or -1 without an engine. */
    private void getFirstRenderedFrameLatencyMs(@NonNull Result result) {
        engineExecutor.execute(() -> {
            long handle = engineHandle;
            postResultSuccess(result,
                    handle != 0L
                            ? NativeBridge.INSTANCE.nativeGetFirstRenderedFrameLatencyMs(handle)
                            : -1L);
        });
    }

    /** Replies the start-record latency in ms, or -1 without an engine. */
    private void getStartRecordLatencyMs(@NonNull Result result) {
        engineExecutor.execute(() -> {
            long handle = engineHandle;
            postResultSuccess(result,
                    handle != 0L
                            ? NativeBridge.INSTANCE.nativeGetStartRecordLatencyMs(handle)
                            : -1L);
        });
    }

    /** Replies the stop-record latency in ms, or -1 without an engine. */
    private void getStopRecordLatencyMs(@NonNull Result result) {
        engineExecutor.execute(() -> {
            long handle = engineHandle;
            postResultSuccess(result,
                    handle != 0L
                            ? NativeBridge.INSTANCE.nativeGetStopRecordLatencyMs(handle)
                            : -1L);
        });
    }

    /** Exports {@code srcPath} to an MP4 at {@code dstPath}; replies {@code {result}}. */
    private void exportToMp4(@NonNull String srcPath, @NonNull String dstPath,
            @NonNull Result result) {
        // Stateless core call: runs on its own short-lived worker thread, not
        // the serial engine executor.
        new Thread(() -> {
            int code = NativeBridge.INSTANCE.nativeExportToMp4(srcPath, dstPath);
            postResultSuccess(result, Map.of("result", code));
        }, "gst-export").start();
    }

    /** Release native resources and the Flutter texture; replies with null. */
    private void dispose(@NonNull Result result) {
        engineExecutor.execute(() -> {
            disposeEngineBlocking();
            mainHandler.post(() -> result.success(null));
        });
    }

    /**
     * Blocking engine + surface/texture teardown. Runs on {@link #engineExecutor}
     * (after any queued connect/disconnect, by serial FIFO order), except the
     * Surface/TextureEntry release, which is posted to the main thread.
     */
    private void disposeEngineBlocking() {
        // Stop the audio capture before destroying the engine.
        if (audioCapture != null) {
            audioCapture.released = true;
            audioCapture.stopRequested = true;
            if (audioCapture.captureThread != null) {
                try {
                    // Waits at most 500 ms for the capture thread to exit. After that the
                    // reference is dropped whether or not the thread has finished.
                    audioCapture.captureThread.join(500);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
            audioCapture.captureThread = null;
        }
        audioCapture = null;
        // Tear down the player first; its texture/Surface release is done in
        // the main-thread tail below with the engine's.
        long playerHandleLocal = playerHandle;
        // Handles are zeroed before the native close or destroy, so tasks queued after this see
        // "no engine" or "no player".
        playerHandle = 0L;
        if (playerHandleLocal != 0L) {
            NativeBridge.INSTANCE.nativePlayerClose(playerHandleLocal);
        }
        long handle = engineHandle;
        engineHandle = 0L;
        if (handle != 0L) {
            // The engine drops its Surface before it is destroyed. The Surface itself is released
            // later on the main thread, after the native side no longer holds it.
            NativeBridge.INSTANCE.nativeSetSurface(handle, null);
            NativeBridge.INSTANCE.nativeDestroy(handle);
        }
        // Cleared after destroy, so callbacks raised while the engine shuts down still reach this
        // plugin.
        NativeBridge.INSTANCE.setListener(null);

        // Flutter surface/texture are touched on the main thread.
        mainHandler.post(() -> {
            if (surface != null) {
                surface.release();
            }
            surface = null;
            if (textureEntry != null) {
                textureEntry.release();
            }
            textureEntry = null;
            releasePlayerTextureOnMain();
        });
    }

    // ── Microphone capture for recordings ───────────────────────────────────

    private boolean hasRecordAudioPermission() {
        Context ctx = applicationContext;
        if (ctx == null) {
            return false;
        }
        return ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Call on {@link #engineExecutor}, right before nativeStartRecord. Resets the
     * native audio config, then, when audio is enabled and permitted, starts
     * 44.1 kHz mono microphone capture with an AAC-LC encoder and hands its
     * AudioSpecificConfig to the core.
     */
    private void startAudioIfEnabled(long handle) {
        // The audio config is cleared first so that a video-only recording (audio off, no
        // permission, or setup failure) does not carry over the previous recording's config.
        NativeBridge.INSTANCE.nativeSetAudioConfig(handle, null, 0, 0);

        if (!this.audioEnabled) {
            return;
        }
        if (!hasRecordAudioPermission()) {
            Log.i("gst_media_engine", "RECORD_AUDIO not granted; recording video-only");
            return;
        }

        AudioCapture capture = new AudioCapture(
                (data, sampleCount) -> {
                    NativeBridge.INSTANCE.nativePushAudioAu(handle, data, sampleCount);
                    return Unit.INSTANCE;
                },
                () -> {
                    NativeBridge.INSTANCE.nativeAudioDrainComplete(handle);
                    return Unit.INSTANCE;
                });

        // AudioSpecificConfig: AAC-LC object type, sampling-frequency index, mono.
        int[] sampleRates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000,
                12000, 11025, 8000, 7350};
        // 44100 sits at index 4 of the table, so the search always succeeds and asc is never null
        // here. The table order must stay as it is, since the position is what goes into the
        // config.
        int rateIndex = -1;
        for (int i = 0; i < sampleRates.length; i++) {
            if (sampleRates[i] == 44100) {
                rateIndex = i;
                break;
            }
        }
        // AudioSpecificConfig is two bytes: 5 bits object type (2 = AAC-LC, hence 0x10), 4 bits
        // frequency index split across both bytes, then 4 bits channel count (1 = mono, hence 8).
        // For 44100 the index is 4, giving 0x12 0x08.
        byte[] asc = rateIndex < 0 ? null : new byte[] {
                (byte) ((rateIndex >> 1) & 7 | 0x10),
                (byte) ((rateIndex & 1) << 7 | 8)};

        boolean started = false;
        if (asc != null) {
            int minBufferSize = AudioRecord.getMinBufferSize(44100,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minBufferSize <= 0) {
                Log.e("gst_media_engine", "AudioRecord.getMinBufferSize returned " + minBufferSize);
            } else {
                // The buffer is at least 44100 bytes, which is 22050 16-bit mono samples, about
                // half a second at 44.1 kHz. The same size caps the encoder's input buffer below,
                // so one full read always fits one codec input.
                int bufferSize = Math.max(minBufferSize, 44100);
                AudioRecord record;
                try {
                    record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                } catch (Throwable t) {
                    Log.e("gst_media_engine", "AudioRecord construction failed", t);
                    record = null;
                }
                if (record != null) {
                    // A failed native init shows up as a state other than STATE_INITIALIZED rather
                    // than as an exception. The record is released in either case.
                    if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                        MediaCodec codec = null;
                        try {
                            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                            MediaFormat format = MediaFormat.createAudioFormat(
                                    MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
                            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                            format.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
                            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
                            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                        } catch (Throwable t) {
                            Log.e("gst_media_engine", "AAC encoder setup failed", t);
                            // If encoder setup fails the record and any created codec are released
                            // here, since no capture takes ownership of them.
                            record.release();
                            if (codec != null) {
                                codec.release();
                            }
                            codec = null;
                        }
                        if (codec != null) {
                            capture.audioRecord = record;
                            capture.encoder = codec;
                            capture.stopRequested = false;
                            // The flags are reset before the thread starts, so the loop does not
                            // see a stop from an earlier capture.
                            capture.released = false;
                            Thread thread = new Thread(capture::captureLoop, "gst-audio-capture");
                            thread.start();
                            capture.captureThread = thread;
                            started = true;
                        }
                    } else {
                        Log.e("gst_media_engine",
                                "AudioRecord not initialized (state=" + record.getState() + ")");
                        record.release();
                    }
                }
            }
        }
        if (!started) {
            return;
        }
        // The config is handed to the core and the capture is kept only after the capture thread
        // is running. On every failure path the core keeps the cleared config from above, and the
        // record is released before returning.
        NativeBridge.INSTANCE.nativeSetAudioConfig(handle, asc, 44100, 1);
        if (this.audioCapture != null) {
            // A capture still running from an earlier start is stopped, without callbacks, before
            // it is replaced.
            this.audioCapture.released = true;
            this.audioCapture.stopRequested = true;
        }
        this.audioCapture = capture;
    }

    // ── Recording ───────────────────────────────────────────────────────────

    /** Starts recording to {@code fileName} in the recordings folder; replies {@code {result, path}}. */
    private void startRecord(@NonNull String fileName, String directory,
            @NonNull Result result) {
        Context ctx = applicationContext;
        if (ctx == null) {
            result.error("not-attached", "plugin is not attached to an engine", null);
            return;
        }
        File dir = recordingsRoot(ctx, directory);
        String outPath = new File(dir, fileName).getAbsolutePath();
        engineExecutor.execute(() -> {
            long handle = engineHandle;
            if (handle == 0L) {
                postResultError(result, "not-initialized", "call initialize() first");
                return;
            }
            // Audio is armed before the native recording starts.
            startAudioIfEnabled(handle);
            int code = NativeBridge.INSTANCE.nativeStartRecord(handle, outPath);
            // The audio capture is torn down only when the native start returned non-zero. Its
            // shutdown mirrors disposeEngineBlocking: flags set, then a join bounded to 500 ms.
            if (code != 0 && audioCapture != null) {
                // Recording did not start: stop and drop the audio capture.
                audioCapture.released = true;
                audioCapture.stopRequested = true;
                if (audioCapture.captureThread != null) {
                    try {
                        audioCapture.captureThread.join(500);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                }
                audioCapture.captureThread = null;
                audioCapture = null;
            }
            postResultSuccess(result, Map.of("result", code, "path", outPath));
        });
    }

    /**
     * Stops the active recording on the engine executor; the native call
     * returns the finalize result, replied as {@code {result}} (3 without an
     * engine).
     */
    private void stopRecord(@NonNull Result result) {
        engineExecutor.execute(() -> {
            // Ask the capture thread to stop; it is not joined here.
            if (audioCapture != null) {
                // Only a stop request; the thread is not joined. It finishes on its own and
                // reports through the drain-complete callback.
                audioCapture.stopRequested = true;
            }
            audioCapture = null;
            long handle = engineHandle;
            // Without an engine the reply is 3, not a native finalize code.
            int code = handle != 0L ? NativeBridge.INSTANCE.nativeStopRecord(handle) : 3;
            postResultSuccess(result, Map.of("result", code));
        });
    }

    private void emitEvent(Map<String, ?> event) {
        // EventSink must be called on the platform main thread. The sink is read at delivery time,
        // so events emitted before onListen or after onCancel are dropped.
        mainHandler.post(() -> {
            EventChannel.EventSink sink = eventSink;
            if (sink != null) {
                sink.success(event);
            }
        });
    }

    /** Resolves the recordings folder. */
    private File recordingsRoot(@NonNull Context ctx, String directory) {
        File root;
        if (directory != null && !directory.isEmpty()) {
            root = new File(directory);
        } else {
            File externalDir = ctx.getExternalFilesDir(null);
            if (externalDir == null) {
                // Same fallback as snapshotsRoot: internal storage when external storage is
                // unavailable.
                externalDir = ctx.getFilesDir();
            }
            root = new File(externalDir, "recordings");
        }
        //noinspection ResultOfMethodCallIgnored
        root.mkdirs();
        return root;
    }

    // Posts result.error(code, message) on the main thread.
    private void postResultError(@NonNull Result result, @NonNull String code,
            @NonNull String message) {
        mainHandler.post(() -> result.error(code, message, null));
    }

    // ── Player instance ─────────────────────────────────────────────────────
    // Texture/Surface state lives in main-thread fields; only the volatile
    // playerHandle is touched off-thread. Every native player call is
    // serialized onto engineExecutor.

    /**
     * Loads GStreamer and closes any previous player on the engine executor,
     * creates the player texture on the main thread, then opens the native
     * player on the engine executor; replies {@code {textureId}}.
     */
    private void openPlayer(@NonNull String path, @NonNull Result result) {
        Context ctx = applicationContext;
        TextureRegistry registry = textureRegistry;
        if (ctx == null || registry == null) {
            result.error("not-attached", "plugin is not attached to an engine", null);
            return;
        }
        engineExecutor.execute(() -> openPlayerOnEngineThread(ctx, registry, path, result));
    }

    private void openPlayerOnEngineThread(@NonNull Context ctx, @NonNull TextureRegistry registry,
            @NonNull String path, @NonNull Result result) {
        try {
            NativeBridge.INSTANCE.ensureLoaded();
            GStreamer.init(ctx);
        } catch (Throwable t) {
            postResultError(result, "gstreamer-init-failed",
                    t.getMessage() != null ? t.getMessage() : "GStreamer.init failed");
            return;
        }
        // The old handle is zeroed before it is closed, so any later task reads 0 rather than a
        // closed player.
        long previousHandle = playerHandle;
        playerHandle = 0L;
        if (previousHandle != 0L) {
            NativeBridge.INSTANCE.nativePlayerClose(previousHandle);
        }
        // The texture has to be created on the main thread, so the open continues there and then
        // hops back to the executor.
        mainHandler.post(() -> openPlayerSurfaceOnMainThread(registry, path, result));
    }

    private void openPlayerSurfaceOnMainThread(@NonNull TextureRegistry registry,
            @NonNull String path, @NonNull Result result) {
        releasePlayerTextureOnMain();
        TextureRegistry.SurfaceTextureEntry entry = registry.createSurfaceTexture();
        entry.surfaceTexture().setDefaultBufferSize(DEFAULT_SURFACE_WIDTH, DEFAULT_SURFACE_HEIGHT);
        Surface s = new Surface(entry.surfaceTexture());
        playerTextureEntry = entry;
        playerSurface = s;
        // The native player is opened back on the executor, so this third hop comes after any
        // engine or player task queued meanwhile. The Surface and entry are passed in explicitly
        // rather than read from the fields, which the main thread may change.
        engineExecutor.execute(() -> openNativePlayerOnEngineThread(s, path, result, entry));
    }

    private void openNativePlayerOnEngineThread(@NonNull Surface s, @NonNull String path,
            @NonNull Result result, @NonNull TextureRegistry.SurfaceTextureEntry entry) {
        // As for the engine, the listener is installed first, so playerState events reach this
        // plugin without an initialize.
        NativeBridge.INSTANCE.setListener(this);
        long handle = NativeBridge.INSTANCE.nativePlayerCreate();
        NativeBridge.INSTANCE.nativePlayerSetSurface(handle, s);
        boolean opened = NativeBridge.INSTANCE.nativePlayerOpen(handle, path);
        // A failed open closes the new handle and releases the texture just created, so a failed
        // open leaves neither a player nor a texture behind.
        if (!opened) {
            NativeBridge.INSTANCE.nativePlayerClose(handle);
            mainHandler.post(() -> {
                releasePlayerTextureOnMain();
                result.error("open-player-failed",
                        "player rejected open(); see player events", null);
            });
            return;
        }
        // playerHandle is published only after a successful open. Until then play, pause, seek,
        // position and duration see 0 and do nothing, or reply -1.
        playerHandle = handle;
        postResultSuccess(result, Map.of("textureId", entry.id()));
    }

    /** Releases the player texture/Surface; call on the main thread. */
    private void releasePlayerTextureOnMain() {
        if (playerSurface != null) {
            playerSurface.release();
        }
        playerSurface = null;
        if (playerTextureEntry != null) {
            playerTextureEntry.release();
        }
        playerTextureEntry = null;
    }

    /** Closes the native player on the engine executor, then releases its texture on the main thread. */
    private void closePlayer(@NonNull Result result) {
        engineExecutor.execute(() -> {
            long handle = playerHandle;
            playerHandle = 0L;
            if (handle != 0L) {
                NativeBridge.INSTANCE.nativePlayerClose(handle);
            }
            // The reply is sent only after the texture is released, so the caller never sees
            // success while the texture is still registered.
            mainHandler.post(() -> {
                releasePlayerTextureOnMain();
                result.success(null);
            });
        });
    }

    private void playerPlay(@NonNull Result result) {
        engineExecutor.execute(() -> {
            long handle = playerHandle;
            if (handle != 0L) {
                NativeBridge.INSTANCE.nativePlayerPlay(handle);
            }
            postResultSuccess(result, null);
        });
    }

    private void playerPause(@NonNull Result result) {
        engineExecutor.execute(() -> {
            long handle = playerHandle;
            if (handle != 0L) {
                NativeBridge.INSTANCE.nativePlayerPause(handle);
            }
            postResultSuccess(result, null);
        });
    }

    private void playerSeek(long positionMs, @NonNull Result result) {
        engineExecutor.execute(() -> {
            long handle = playerHandle;
            if (handle != 0L) {
                // Milliseconds are converted to nanoseconds for the native seek; for example, 1500
                // ms becomes 1_500_000_000 ns. A missing positionMs arrives as 0 and seeks to the
                // start.
                NativeBridge.INSTANCE.nativePlayerSeek(handle, positionMs * NS_PER_MS);
            }
            postResultSuccess(result, null);
        });
    }

    private void playerPosition(@NonNull Result result) {
        engineExecutor.execute(() -> {
            long handle = playerHandle;
            long nanos = handle != 0L ? NativeBridge.INSTANCE.nativePlayerPosition(handle) : -1L;
            // A negative native value maps to -1. Otherwise nanoseconds are truncated to whole ms;
            // for example, 2_999_999 ns becomes 2.
            postResultSuccess(result, nanos >= 0 ? nanos / NS_PER_MS : -1L);
        });
    }

    private void playerDuration(@NonNull Result result) {
        engineExecutor.execute(() -> {
            long handle = playerHandle;
            long nanos = handle != 0L ? NativeBridge.INSTANCE.nativePlayerDuration(handle) : -1L;
            // Same mapping as playerPosition: a negative value or no player gives -1, otherwise
            // truncated milliseconds.
            postResultSuccess(result, nanos >= 0 ? nanos / NS_PER_MS : -1L);
        });
    }
}
