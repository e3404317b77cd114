package app.renlevo.android.model

import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Caches downsampled waveform amplitudes in memory and as JSON files in [dir].
 * Files are written atomically (temp + rename); read errors are treated as a
 * cache miss and never surfaced.
 */
class WaveformDiskCache(private val dir: File) {
    private val memory = HashMap<String, List<Float>>()
    private val mutex = Mutex()

    init {
        dir.mkdirs()
    }

    /**
     * Returns the downsampled amplitude buckets for [key], loading a
     * cached copy from memory or disk when present. On a miss and when
     * [file] is non-null, runs [compute] to decode the raw amplitudes,
     * downsamples them, and persists the result. Returns null when no
     * cached copy exists and [file] is null, or when decoding or
     * downsampling fails or yields no buckets.
     */
    suspend fun getOrCompute(key: String, file: File?, compute: suspend (File) -> FloatArray): List<Float>? {
        // Only map access is locked; disk reads, compute and file writes run outside the mutex.
        mutex.withLock { memory[key] }?.let { return it }

        // A missing file, unreadable text or a bad number all become null here and count as a
        // miss.
        val cached = runCatching { parseFloats(File(dir, "${encodeFileName(key)}.json").readText()) }
            .getOrNull()
        // A stored "[]" parses to an empty list and is also a miss, so compute runs again.
        if (cached != null && cached.isNotEmpty()) {
            mutex.withLock { memory[key] = cached }
            return cached
        }

        if (file == null) return null

        val downsampled = runCatching { WaveformDownsampler.downsample(compute(file)) }.getOrNull() ?: return null
        if (downsampled.isEmpty()) return null

        mutex.withLock { memory[key] = downsampled }
        try {
            val out = File(dir, "${encodeFileName(key)}.json")
            val temp = File(dir, "${out.name}.tmp")
            temp.writeText(downsampled.joinToString(prefix = "[", postfix = "]", separator = ","))
            // renameTo can fail when the target already exists on some platforms, so delete it and
            // retry once.
            if (!temp.renameTo(out)) {
                out.delete()
                temp.renameTo(out)
            }
        } catch (_: Throwable) {
            // Cache write is best-effort; never surfaces to the caller.
        }
        return downsampled
    }

    private fun parseFloats(text: String): List<Float> {
        val inner = text.trim().removePrefix("[").removeSuffix("]")
        // Blank pieces are dropped so "[]" yields an empty list instead of failing on toFloat("").
        return inner.split(",").filter { it.isNotBlank() }.map { it.trim().toFloat() }
    }

    private fun encodeFileName(raw: String): String {
        val out = StringBuilder()
        for (byte in raw.toByteArray(Charsets.UTF_8)) {
            val code = byte.toInt() and 0xff
            // Only ASCII letters and digits pass through. Every other byte, including '.', '/',
            // '-' and '_', becomes %XX, so "a b" gives "a%20b" and a key can never form a path.
            val isUnreserved = (code in 0x61..0x7a) || (code in 0x41..0x5a) || (code in 0x30..0x39)
            out.append(
                if (isUnreserved) code.toChar() else "%%%02X".format(code),
            )
        }
        return out.toString()
    }
}
