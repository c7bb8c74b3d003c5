/*
 * Declares the whole JNI surface of the native media core as one Kotlin object. ensureLoaded must
 * run before any external function is called, since those functions resolve against the loaded
 * library. Engine functions act on the handle that nativeCreate returns and player functions on
 * the one from nativePlayerCreate; nativeRunSmokeGate and nativeExportToMp4 take no handle.
 * Results come back two ways: as return values, and as callbacks on listener from the core's own
 * threads. In the tests, ShadowNativeBridge answers every external function.
 */
package com.selsalio.gst_media_engine

import android.view.Surface

/** JNI bridge to the native media core (libgst_media_engine.so); the core reports through [listener]. */
object NativeBridge {

    /** Callbacks of the core, raised on its own threads. */
    interface NativeBridgeListener {
        fun onState(handle: Long, state: Int)
        fun onError(handle: Long, code: String, message: String)
        fun onRecordingState(handle: Long, state: Int)
        fun onPlayerState(handle: Long, state: Int)
        fun onFirstRenderedFrame(handle: Long, latencyMs: Long)
        fun onFirstSinkBuffer(handle: Long, latencyMs: Long)
    }

    /**
     * Volatile so the core's threads see a listener that was set or cleared on another thread,
     * without any locking.
     */
    @Volatile
    var listener: NativeBridgeListener? = null

    @Volatile
    private var loaded = false

    /** Loads the core's native library once. */
    @Synchronized
    fun ensureLoaded() {
        if (!loaded) {
            System.loadLibrary("gst_media_engine")
            loaded = true
        }
    }

    // ── Engine ──────────────────────────────────────────────────────────────
    external fun nativeCreate(): Long
    external fun nativeSetSurface(handle: Long, surface: Surface?)
    external fun nativeDestroy(handle: Long)
    external fun nativeConnect(handle: Long, url: String): Boolean
    external fun nativeDisconnect(handle: Long)
    external fun nativeUpdateSource(handle: Long, url: String): Int
    external fun nativeSnapshot(handle: Long, path: String): Int
    external fun nativeGetHandshakeLatencyMs(handle: Long): Long
    external fun nativeGetFirstSinkBufferLatencyMs(handle: Long): Long
    external fun nativeGetFirstRenderedFrameLatencyMs(handle: Long): Long
    external fun nativeRunSmokeGate(): String

    // ── Recording ───────────────────────────────────────────────────────────
    external fun nativeSetAudioConfig(handle: Long, asc: ByteArray?, sampleRate: Int, channels: Int)
    external fun nativePushAudioAu(handle: Long, data: ByteArray, sampleCount: Int)
    external fun nativeAudioDrainComplete(handle: Long)
    external fun nativeStartRecord(handle: Long, path: String): Int
    external fun nativeStopRecord(handle: Long): Int
    external fun nativeGetStartRecordLatencyMs(handle: Long): Long
    external fun nativeGetStopRecordLatencyMs(handle: Long): Long
    /**
     * Works on two file paths alone, with no engine behind it.
     */
    external fun nativeExportToMp4(srcPath: String, dstPath: String): Int

    // ── Player ──────────────────────────────────────────────────────────────
    external fun nativePlayerCreate(): Long
    external fun nativePlayerSetSurface(handle: Long, surface: Surface?)
    external fun nativePlayerOpen(handle: Long, path: String): Boolean
    external fun nativePlayerPlay(handle: Long)
    external fun nativePlayerPause(handle: Long)
    external fun nativePlayerSeek(handle: Long, positionNs: Long)
    external fun nativePlayerPosition(handle: Long): Long
    external fun nativePlayerDuration(handle: Long): Long
    external fun nativePlayerClose(handle: Long)
}
