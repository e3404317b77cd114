/*
 * Removes a leading run of emoji from a title by walking the string one code point at a time and
 * stopping at the first code point that is not part of an emoji run. Whitespace and a few
 * combining code points count as part of the run, so mixed sequences are removed whole. If nothing
 * is left after trimming, the original title is returned.
 */
package app.renlevo.android.model

object EmojiStripper {
    private val emojiRanges = listOf(
        0x2600..0x27BF, 0x2B00..0x2BFF, 0x1F000..0x1F0FF,
        0x1F100..0x1F1FF, 0x1F300..0x1F5FF, 0x1F600..0x1F64F,
        0x1F680..0x1F6FF, 0x1F780..0x1F7FF, 0x1F900..0x1F9FF,
        0x1FA70..0x1FAFF,
    )

    fun stripLeadingEmoji(title: String): String {
        var index = 0
        while (index < title.length) {
            val codePoint = title.codePointAt(index)
            if (!isEmojiCodePoint(codePoint)) break
            // A supplementary code point spans two chars, so the index advances by its char count,
            // not by one.
            index += Character.charCount(codePoint)
        }
        // A title made only of emoji and spaces comes back unchanged rather than empty.
        return title.substring(index).trim().ifEmpty { title }
    }

    private fun isEmojiCodePoint(codePoint: Int): Boolean {
        if (Character.isWhitespace(codePoint)) return true
        if (codePoint == 0x200D || codePoint == 0x20E3) return true
        if (codePoint in 0xFE00..0xFE0F || codePoint in 0xE0100..0xE01EF) return true
        // ASCII is ruled out before the range scan.
        if (codePoint <= 0x7F) return false
        return emojiRanges.any { codePoint in it }
    }
}
