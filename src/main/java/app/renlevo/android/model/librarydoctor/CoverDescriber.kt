/*
 * Turns a cover probe result into a short label: no cover, unreadable, or pixel size plus a byte
 * size from formatSize.
 */
package app.renlevo.android.model.librarydoctor

// Human-readable text for a cover.
object CoverDescriber {
    fun describe(result: PictureResult): String = when (result) {
        PictureResult.None -> "No cover"
        PictureResult.Unreadable -> "Unreadable"
        is PictureResult.Picture -> {
            val size = formatSize(result.facts.size)
            val width = result.facts.width
            val height = result.facts.height
            // Either dimension missing falls back to the size-only wording.
            if (width != null && height != null) "$width x $height px, $size" else "Pixel size unknown, $size"
        }
    }

    // Decimal units: 1 KB is 1000 bytes, 1 MB is 1000 KB.
    fun formatSize(bytes: Int): String = when {
        bytes < 1_000 -> if (bytes == 1) "1 byte" else "$bytes bytes"
        bytes < 1_000_000 -> "${Math.round(bytes / 1_000.0)} KB"
        else -> {
            // Rounds to tenths of a megabyte: 1,250,000 bytes gives 12.5, rounded to 13, so 1.3
            // MB; 2,000,000 gives 2.0, printed as 2 MB.
            val mb = Math.round(bytes / 100_000.0) / 10.0
            if (mb == Math.floor(mb)) "${mb.toInt()} MB" else "$mb MB"
        }
    }
}
