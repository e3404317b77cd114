package app.renlevo.desktop.player

import app.renlevo.android.model.WaveformDiskCache
import app.renlevo.android.model.WaveformDownsampler
import app.renlevo.desktop.player.libvlc.AmemDrainCallback
import app.renlevo.desktop.player.libvlc.AmemPlayCallback
import app.renlevo.desktop.player.libvlc.AmemTimeCallback
import app.renlevo.desktop.player.libvlc.LibVlc
import app.renlevo.desktop.player.libvlc.LibVlcLoader
import com.sun.jna.Pointer
import java.io.File
import java.lang.ref.Reference
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Decodes a local audio file into waveform peaks through libvlc's AMEM output, in parallel
 * over disjoint `:start-time`/`:stop-time` segments when the file is long enough.
 */
class WaveformExtractor(
    private val vlc: LibVlc,
    private val instance: Pointer,
) {
    /**
     * Decode the file into waveform peaks. Runs the whole extraction on the
     * [Dispatchers.IO] context; [targetChunks] (at least 1) is taken as the length in
     * seconds. The native AMEM callbacks fire on VLC's internal threads and just
     * accumulate into the segment's [WaveformDownsampler.PeakAccumulator].
     */
    suspend fun extractWaveform(file: File, targetChunks: Int): FloatArray = withContext(Dispatchers.IO) {
        // Zero or negative counts become 1, which gives a single one-second segment.
        val chunks = targetChunks.coerceAtLeast(1)
        val totalDurationSec = chunks.toDouble()
        // 40 s or more is decoded as four concurrent segments.
        val segmentCount = if (totalDurationSec < 40.0) 1 else 4

        val segments = coroutineScope {
            (0 until segmentCount).map { i ->
                async {
                    val startSec = totalDurationSec * i / segmentCount
                    // The last segment gets no stop time and runs to the end of the file, so audio
                    // past targetChunks seconds still lands in it.
                    val stopSec = if (i == segmentCount - 1) {
                        null
                    } else {
                        totalDurationSec * (i + 1) / segmentCount
                    }
                    decodeSegment(file, startSec, stopSec, totalDurationSec / segmentCount)
                }
            }.awaitAll()
        }
        // segments is ordered 0..N-1 already (awaitAll preserves list order), so a straight
        // concatenation is safe — no sort needed.
        val out = FloatArray(segments.sumOf { it.size })
        // A failed segment adds zero elements, so the result can be shorter and later segments
        // shift earlier.
        var pos = 0
        for (s in segments) {
            s.copyInto(out, pos)
            pos += s.size
        }
        out
    }

    /**
     * Decode a single `:start-time`/`:stop-time` window of [file] via its own hidden
     * `libvlc_media_player` at 4× rate, returning that window's chunk peaks, or an empty
     * array on failure or timeout. Each call uses its own
     * [WaveformDownsampler.PeakAccumulator] and its own media/player objects, so concurrent
     * calls are independent.
     */
    private suspend fun decodeSegment(
        file: File,
        startSec: Double,
        stopSec: Double?,
        segmentDurationSec: Double,
    ): FloatArray {
        val media = vlc.libvlc_media_new_path(instance, file.absolutePath) ?: return FloatArray(0)
        val accumulator = WaveformDownsampler.PeakAccumulator()
        // Guards `accumulator`, which the AMEM play callback fills on VLC's thread while
        // this coroutine reads it once playback has finished.
        val lock = Any()
        var player: Pointer? = null
        // Held as strongly-referenced locals for the lifetime of this segment's playback so
        // the JNA callbacks can't be garbage-collected mid-play.
        val playCb = object : AmemPlayCallback {
            override fun invoke(data: Pointer?, samples: Pointer?, count: Int, pts: Long) {
                // Null or empty buffers are ignored rather than read.
                if (samples == null || count <= 0) return
                val shorts = samples.getShortArray(0, count)
                synchronized(lock) { accumulator.addSamples(shorts, shorts.size) }
            }
        }
        val timeCb = object : AmemTimeCallback {
            override fun invoke(data: Pointer?, pts: Long) {}
        }
        val drainCb = object : AmemDrainCallback {
            override fun invoke(data: Pointer?) {}
        }
        try {
            if (startSec > 0.0) {
                // Locale.ROOT keeps the decimal point a '.', so the option parses the same in
                // locales that write a comma.
                vlc.libvlc_media_add_option(media, ":start-time=%.3f".format(Locale.ROOT, startSec))
            }
            if (stopSec != null) {
                vlc.libvlc_media_add_option(media, ":stop-time=%.3f".format(Locale.ROOT, stopSec))
            }
            // No video output for this audio-only extraction player.
            vlc.libvlc_media_add_option(media, ":no-video")

            player = vlc.libvlc_media_player_new_from_media(media) ?: return FloatArray(0)
            // The pause, resume and flush slots all take the no-op timeCb. The opaque pointer is
            // null, so `data` is always null in the callbacks.
            vlc.libvlc_audio_set_callbacks(
                player,
                playCb,
                timeCb,
                timeCb,
                timeCb,
                drainCb,
                null,
            )
            // Mono S16N makes each sample one short, so `count` is also the number of shorts to
            // read.
            vlc.libvlc_audio_set_format(player, "S16N", 44100, 1)
            vlc.libvlc_media_player_set_rate(player, 4.0f)

            // Any nonzero return means playback did not start.
            if (vlc.libvlc_media_player_play(player) != 0) return FloatArray(0)

            // Poll the player until playback stops or ends; give up on error or once the
            // deadline (a quarter of the segment's length plus 30 s) has passed.
            val deadline = System.nanoTime() + ((segmentDurationSec / 4.0 + 30.0) * 1e9).toLong()
            while (true) {
                val state = vlc.libvlc_media_player_get_state(player).toInt()
                if (state == VLC_STATE_STOPPED || state == VLC_STATE_ENDED) {
                    return synchronized(lock) { accumulator.toArray() }
                }
                // A timeout or error drops any peaks already gathered, and the whole segment
                // contributes nothing.
                if (state == VLC_STATE_ERROR || System.nanoTime() > deadline) {
                    return FloatArray(0)
                }
                // delay is cancellable; cancelling here still runs the finally block, which stops
                // and releases the player.
                delay(50)
            }
        } finally {
            // The player is null when creation failed, so only the media is released then. It is
            // stopped before it is released.
            player?.let {
                vlc.libvlc_media_player_stop(it)
                vlc.libvlc_media_player_release(it)
            }
            vlc.libvlc_media_release(media)
            // Keep the callback objects strongly reachable until after the release above.
            Reference.reachabilityFence(playCb)
            Reference.reachabilityFence(timeCb)
            Reference.reachabilityFence(drainCb)
        }
    }

    companion object {
        /**
         * libvlc's `libvlc_media_player_get_state()` return codes this class branches on.
         */
        private const val VLC_STATE_STOPPED = 5
        private const val VLC_STATE_ENDED = 6
        private const val VLC_STATE_ERROR = 7

        /**
         * Instance options: no video, quiet, decoded samples routed to the AMEM callbacks
         * instead of an audio device, and no audio time-stretching.
         */
        val VLC_OPTIONS = arrayOf(
            "--no-video",
            "--quiet",
            "--aout=amem",
            "--no-audio-time-stretch",
        )

        @Volatile
        private var sharedInstance: WaveformExtractor? = null

        /**
         * Returns the process-wide shared extractor, lazily creating it (loading libvlc
         * via [LibVlcLoader] and opening a `libvlc_instance_t` with [VLC_OPTIONS]) the
         * first time any caller asks. Returns `null` if libvlc can't be loaded or the
         * instance can't be created.
         */
        fun getOrCreateInstance(): WaveformExtractor? {
            // Fast path without the lock. @Volatile makes a published instance visible to other
            // threads.
            sharedInstance?.let { return it }
            return synchronized(this) {
                sharedInstance ?: run {
                    // Load or creation failures become null. Since null is stored, a later call
                    // tries again.
                    val created = runCatching {
                        val vlc = LibVlcLoader.loadLibVlc()
                        // Extra player options come after the base options.
                        val options = VLC_OPTIONS + VlcPlayer.pluginArgs()
                        vlc.libvlc_new(options.size, options)?.let { WaveformExtractor(vlc, it) }
                    }.getOrNull()
                    sharedInstance = created
                    created
                }
            }
        }

        /**
         * Process-wide on-disk waveform cache in `Waveforms/` under the given directory,
         * lazily created on first use.
         */
        @Volatile
        private var waveformCache: WaveformDiskCache? = null

        fun getOrCreateWaveformCache(usageDataDir: File): WaveformDiskCache {
            waveformCache?.let { return it }
            return synchronized(this) {
                // Checked again under the lock so that only one cache is ever created.
                waveformCache ?: WaveformDiskCache(File(usageDataDir, "Waveforms")).also {
                    waveformCache = it
                }
            }
        }
    }
}
