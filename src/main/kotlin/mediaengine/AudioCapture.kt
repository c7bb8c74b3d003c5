/*
 * Feeds microphone PCM through an AAC encoder on a single thread. Each round of captureLoop moves
 * at most one input buffer in, then drains whatever output is ready. Both the timestamps and the
 * per-AU sample counts come from running sample totals, not from clocks. The counters are touched
 * only by that thread; stopRequested and released are the only state read across threads. Once
 * captureLoop holds both objects, it owns them and releases them on every way out.
 */
package mediaengine

import android.media.AudioRecord
import android.media.MediaCodec

/**
 * Microphone capture for recordings: 16-bit PCM from [audioRecord] goes straight into the input
 * buffers of the AAC [encoder], and every AU that comes out is handed to [onAu] with the number of
 * samples it covers. The plugin sets the fields and runs [captureLoop] on [captureThread]; setting
 * [stopRequested] ends it with a drain ([onDrainComplete]), unless [released] says the engine is
 * going away, in which case it leaves at once without callbacks.
 */
class AudioCapture(
    private val onAu: (ByteArray, Int) -> Unit,
    private val onDrainComplete: () -> Unit,
) {
    /**
     * JvmField lets Java code assign these directly, as the tests do. audioRecord and an already
     * configured encoder must be set before captureLoop runs.
     */
    @JvmField var audioRecord: AudioRecord? = null
    @JvmField var encoder: MediaCodec? = null
    @JvmField var captureThread: Thread? = null
    @Volatile @JvmField var stopRequested = false
    @Volatile @JvmField var released = false

    private val info = MediaCodec.BufferInfo()
    /**
     * Total samples queued so far; presentationUs turns it into each buffer's timestamp.
     */
    private var samplesQueued = 0L
    /** Samples fed to the encoder and not yet covered by an AU handed on. */
    private var samplesPending = 0L

    fun captureLoop() {
        // If either object is missing, the loop ends at once, before starting or releasing
        // anything.
        val record = audioRecord ?: return
        val codec = encoder ?: return
        try {
            record.startRecording()
            codec.start()
            while (!stopRequested) {
                // One input buffer at a time: dequeued, filled from the microphone, queued.
                val index = codec.dequeueInputBuffer(TIMEOUT_US)
                if (index >= 0) {
                    val input = codec.getInputBuffer(index)!!
                    // A negative error result from read becomes 0, so an empty buffer is queued
                    // instead of one with a negative size.
                    val read = record.read(input, input.remaining()).coerceAtLeast(0)
                    // The timestamp is taken before this buffer's samples are added, so it marks
                    // the buffer's first sample.
                    codec.queueInputBuffer(index, 0, read, presentationUs(record), 0)
                    // With 16-bit PCM, 4096 bytes read count as 2048 samples.
                    samplesQueued += read / BYTES_PER_SAMPLE
                    samplesPending += read / BYTES_PER_SAMPLE
                }
                drain(codec, false)
            }
            if (released) return
            var index = -1
            // Waits, TIMEOUT_US at a time, for an input buffer to carry the end of stream, unless
            // released is set meanwhile.
            while (index < 0 && !released) index = codec.dequeueInputBuffer(TIMEOUT_US)
            if (index < 0) return
            codec.queueInputBuffer(index, 0, 0, presentationUs(record),
                MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            // onDrainComplete runs only when the end of stream came out of the encoder; a release
            // during the drain skips it.
            if (drain(codec, true)) onDrainComplete()
        } finally {
            // stop can throw when the recorder or codec never started. runCatching keeps the
            // releases after it running.
            runCatching { record.stop() }
            record.release()
            runCatching { codec.stop() }
            codec.release()
        }
    }

    /**
     * Hands on the AUs that the encoder has ready. Until end of stream it returns as soon as none
     * is ready; at end of stream it waits for the last one. Returns true when end of stream came
     * out before [released] was set.
     */
    private fun drain(codec: MediaCodec, untilEndOfStream: Boolean): Boolean {
        while (!released) {
            val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
            // Other negative indexes, such as a changed output format, are skipped and the loop
            // asks again.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER && !untilEndOfStream) return false
            if (index < 0) continue
            // Codec config output is released without being handed on as an AU.
            if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                val au = ByteArray(info.size)
                codec.getOutputBuffer(index)!!.apply { position(info.offset) }.get(au)
                // Example: with 2500 samples pending, two AUs take 1024 each and the last takes
                // 452, so the counts handed on add up to what was queued.
                val samples = minOf(AAC_FRAME_SAMPLES, samplesPending)
                samplesPending -= samples
                onAu(au, samples.toInt())
            }
            codec.releaseOutputBuffer(index, false)
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return true
        }
        return false
    }

    private fun presentationUs(record: AudioRecord) = samplesQueued * 1_000_000L / record.sampleRate

    private companion object {
        /**
         * Every dequeue waits at most 10 ms, so the volatile flags are looked at again after a few
         * such waits.
         */
        const val TIMEOUT_US = 10_000L
        const val BYTES_PER_SAMPLE = 2
        /** An AAC-LC AU codes 1024 samples; the encoder's last one may cover fewer real ones. */
        const val AAC_FRAME_SAMPLES = 1024L
    }
}
