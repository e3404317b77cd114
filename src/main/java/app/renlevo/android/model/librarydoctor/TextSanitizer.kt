package app.renlevo.android.model.librarydoctor

object TextSanitizer {
    fun sanitize(v: String): String = buildString {
        // Unmasking first lets masked controls become pictures too, e.g. U+F00A to U+000A to
        // U+240A.
        PathMatcher.unmaskPrivateChars(v).codePoints().forEach { appendControlSymbol(this, it) }
    }

    // Control characters become visible control pictures; C1 controls become the replacement character.
    private fun appendControlSymbol(s: StringBuilder, cp: Int) = when (cp) {
        in 0x00..0x1F -> s.appendCodePoint(0x2400 + cp)
        // DEL lies outside the 0x2400 offset range, so it maps separately.
        0x7F -> s.append('\u2421')
        in 0x80..0x9F -> s.append('\uFFFD')
        else -> s.appendCodePoint(cp)
    }
}
