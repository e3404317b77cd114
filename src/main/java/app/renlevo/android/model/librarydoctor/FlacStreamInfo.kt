package app.renlevo.android.model.librarydoctor

/** The stream facts of a FLAC file's STREAMINFO block. */
data class FlacStreamInfo(val sampleRate: Int, val channels: Int, val bitsPerSample: Int, val totalSamples: Long) {
    companion object {
        /** Reads "fLaC", the first block header and the 34-byte STREAMINFO; null when [head] is no FLAC start. */
        fun parse(head: ByteArray): FlacStreamInfo? {
            if (head.size < 42 || String(head, 0, 4, Charsets.ISO_8859_1) != "fLaC") return null
            if ((head[4].toInt() and 0x7F) != 0) return null
            fun u(i: Int) = head[i].toInt() and 0xFF
            val b = 8 + 10
            val sampleRate = (u(b) shl 12) or (u(b + 1) shl 4) or (u(b + 2) shr 4)
            val channels = ((u(b + 2) shr 1) and 0x07) + 1
            val bits = (((u(b + 2) and 0x01) shl 4) or (u(b + 3) shr 4)) + 1
            var total = (u(b + 3) and 0x0F).toLong()
            for (i in 4..7) total = (total shl 8) or u(b + i).toLong()
            return FlacStreamInfo(sampleRate, channels, bits, total)
        }
    }
}
