/*
 * Splits lyric text into display words, walking it by code point so supplementary characters stay
 * whole. One StringBuilder collects the current word and flush moves it into the result list.
 * Whitespace closes a word and stays attached to it, CJK characters mostly stand alone, and a dash
 * ends the word it follows. isCjk is public and can be used by itself.
 */
package app.renlevo.android.model

object TextWordSplitter {
    /** 把文本切成词：空白附在前一个词尾，CJK 字符通常单独成词，连字符可作为断点。 */
    fun splitWords(text: String): List<String> {
        val words = ArrayList<String>()
        val buffer = StringBuilder()
        // Tracks whether the buffer holds a non-separator code point; flush resets it.
        var hasVisible = false

        fun flush() {
            if (buffer.isEmpty()) return
            words.add(buffer.toString())
            buffer.setLength(0)
            hasVisible = false
        }

        var offset = 0
        while (offset < text.length) {
            val cp = Character.codePointAt(text, offset)
            val len = Character.charCount(cp)

            if (isSeparator(cp)) {
                if (hasVisible) {
                    buffer.appendCodePoint(cp)
                    flush()
                } else if (words.isNotEmpty()) {
                    words[words.lastIndex] = words.last() + String(Character.toChars(cp))
                }
                offset += len
                continue
            }

            if (isCjk(cp)) {
                // True for a buffer holding only opening brackets or opening quotes, which then
                // stay attached to the coming CJK character instead of becoming their own word.
                val allDashes = buffer.codePoints().allMatch { candidate -> isHyphenLike(candidate) }
                if (hasVisible && !allDashes) flush()
            }

            val wasEmpty = buffer.isEmpty()
            buffer.appendCodePoint(cp)
            hasVisible = true

            if (offset + len < text.length) {
                val nextCp = Character.codePointAt(text, offset + len)
                if (cp in dashCodePoints) {
                    val nextIsDash = nextCp in dashCodePoints
                    val nextIsSep = isSeparator(nextCp)
                    // A dash ends the word only when text precedes it and a non-dash, non-space
                    // code point follows, so "A-B" yields "A-" and "B".
                    if (!wasEmpty && !nextIsDash && !nextIsSep) flush()
                } else if (isCjk(cp)) {
                    val nextIsSep = isSeparator(nextCp)
                    // After a CJK character a new word starts unless the next code point is a
                    // separator or punctuation other than opening brackets and quotes, so "你好。"
                    // yields "你" and "好。".
                    if (!nextIsSep && (!isPunctuation(nextCp) || isHyphenLike(nextCp))) flush()
                }
            }

            offset += len
        }

        // The last word is kept even without trailing space; empty input returns an empty list.
        if (buffer.isNotEmpty()) words.add(buffer.toString())
        return words
    }

    fun isCjk(cp: Int): Boolean =
        cp in 0x3040..0x309F ||
            cp in 0x30A0..0x30FF ||
            cp in 0x31F0..0x31FF ||
            cp in 0x3400..0x4DBF ||
            cp in 0x4E00..0x9FFF ||
            cp in 0xF900..0xFAFF ||
            cp in 0x20000..0x323AF

    private fun isSeparator(cp: Int): Boolean = Character.isWhitespace(cp) || Character.isSpaceChar(cp)

    private fun isPunctuation(cp: Int): Boolean = when (Character.getType(cp)) {
        Character.CONNECTOR_PUNCTUATION.toInt(),
        Character.DASH_PUNCTUATION.toInt(),
        Character.START_PUNCTUATION.toInt(),
        Character.END_PUNCTUATION.toInt(),
        Character.INITIAL_QUOTE_PUNCTUATION.toInt(),
        Character.FINAL_QUOTE_PUNCTUATION.toInt(),
        Character.OTHER_PUNCTUATION.toInt() -> true
        else -> false
    }

    private fun isHyphenLike(cp: Int): Boolean = Character.getType(cp) == Character.START_PUNCTUATION.toInt() ||
        Character.getType(cp) == Character.INITIAL_QUOTE_PUNCTUATION.toInt()

    private val dashCodePoints: Set<Int> = setOf(0x2D, 0x2010, 0x2013)
}
