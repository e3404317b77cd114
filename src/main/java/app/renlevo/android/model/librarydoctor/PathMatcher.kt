/*
 * Finds an existing file for a relative path that may use backslashes or a drive letter, under a
 * music directory, using the caller's predicate to accept a path and list to read a directory's
 * children. resolvePath first tries plain joins of ever shorter suffixes of the path. It then
 * walks each suffix part by part, letting a part match one short-name entry in the listing. Last,
 * it retries with private-use characters unmasked. resolveAny adds a final pass that looks under
 * each visible child of the music directory.
 */
package app.renlevo.android.model.librarydoctor

object PathMatcher {
    // 8.3-style short names such as ABCDEF~1.MP3
    private val shortNamePattern = Regex("""^[A-Za-z0-9_]{6}~[A-Za-z0-9_](\.[A-Za-z0-9_]{1,3})?$""")

    fun splitPath(v: String?): List<String>? {
        if (v == null) return null
        // Drops blank and "." parts, so "C:\Music\.\A\b.mp3" becomes [Music, A, b.mp3] once the
        // drive part is removed.
        val parts = v.split('/', '\\').filter { it.trim(' ', '\t').isNotEmpty() && it != "." }.toMutableList()
        // Any ".." makes the whole path unusable.
        if (parts.contains("..")) return null
        if (parts.isNotEmpty() && isDriveLetter(parts.first())) parts.removeAt(0)
        return parts.ifEmpty { null }
    }

    fun candidatePaths(relativePath: String?, musicDir: String): List<String> {
        val parts = splitPath(relativePath) ?: return emptyList()
        val minKeep = minOf(2, parts.size)
        // Keeps at least two parts: for [Music, A, b.mp3] under "/m" this yields
        // "/m/Music/A/b.mp3" and then "/m/A/b.mp3".
        return (0..parts.size - minKeep).map { n ->
            parts.drop(n).fold(musicDir) { a, c -> joinPath(a, c) }
        }
    }

    fun findFirstMatch(relativePath: String?, musicDir: String, predicate: (String) -> Boolean): String? =
        candidatePaths(relativePath, musicDir).firstOrNull(predicate)

    fun resolvePath(
        relativePath: String?,
        musicDir: String,
        predicate: (String) -> Boolean,
        list: (String) -> List<String>?
    ): String? {
        findFirstMatch(relativePath, musicDir, predicate)?.let { return it }
        val parts = splitPath(relativePath) ?: return null

        findInPrefixes(parts, musicDir, predicate, list)?.let { return it }

        val unmaskedParts = parts.map(::unmaskPrivateChars)
        // Only retries when unmasking changed some part.
        if (unmaskedParts != parts) findInPrefixes(unmaskedParts, musicDir, predicate, list)?.let { return it }

        return null
    }

    fun resolveAny(
        relativePaths: List<String?>,
        musicDir: String,
        predicate: (String) -> Boolean,
        list: (String) -> List<String>?
    ): String? {
        relativePaths.firstNotNullOfOrNull { resolvePath(it, musicDir, predicate, list) }?.let { return it }

        // This pass runs only after every path failed resolvePath; a null listing counts as no
        // children.
        val musicDirChildren = list(musicDir).orEmpty()
        val eligibleChildren = musicDirChildren.filterNot { it.startsWith(".") }
        val musicDirChildPaths = eligibleChildren.map { joinPath(musicDir, it) }

        for (p in relativePaths) {
            val parts = splitPath(p) ?: continue
            val candidates = musicDirChildPaths.mapNotNull { parentDirPath ->
                parts.fold(parentDirPath) { a, c -> joinPath(a, c) }.takeIf(predicate)
            }
            // When several children hold the same path, the match is ambiguous and the next path
            // is tried.
            candidates.singleOrNull()?.let { return it }
        }

        return null
    }

    fun unmaskPrivateChars(v: String): String = buildString {
        v.codePoints().forEach { cp ->
            appendUnmaskedCodePoint(this, cp)
        }
    }

    private fun findInPrefixes(
        parts: List<String>,
        musicDir: String,
        predicate: (String) -> Boolean,
        list: (String) -> List<String>?
    ): String? {
        val minKeep = minOf(2, parts.size)
        for (drop in 0..parts.size - minKeep) {
            val match = resolveSuffix(parts.drop(drop), musicDir, predicate, list)
            if (match != null) return match
        }
        return null
    }

    private fun resolveSuffix(parts: List<String>, root: String, predicate: (String) -> Boolean, list: (String) -> List<String>?): String? {
        // With every part consumed, the reached path itself must pass the predicate.
        val head = parts.firstOrNull() ?: return root.takeIf(predicate)
        val tail = parts.drop(1)
        val exact = joinPath(root, head)
        if (predicate(exact)) return resolveSuffix(tail, exact, predicate, list)

        // Unique only: two matching entries give null, as does a failed listing.
        return list(root).orEmpty()
            .filter { isCaseVariant(it, head) }
            .mapNotNull { resolveSuffix(tail, joinPath(root, it), predicate, list) }
            .singleOrNull()
    }

    fun isShortName(v: String): Boolean = shortNamePattern.matches(v)

    /**
     * True when a is a short name other than b with the same first letter in any case, such as
     * ABCDEF~1.MP3 against abcdefgh.mp3.
     */
    fun isCaseVariant(a: String, b: String): Boolean = isShortName(a) && a != b && a.firstOrNull()?.uppercaseChar() == b.firstOrNull()?.uppercaseChar()

    private fun isDriveLetter(part: String): Boolean = part.length == 2 && part[1] == ':' && part[0].isLetter()

    /**
     * Avoids a doubled slash when the parent already ends in one.
     */
    private fun joinPath(parent: String, child: String): String = if (parent.endsWith("/")) parent + child else "$parent/$child"

    // Maps private-use code points U+F001..U+F027 back to the characters they stand in for.
    private fun appendUnmaskedCodePoint(s: StringBuilder, cp: Int) {
        val unmasked = when (cp) {
            0xF020 -> '"'
            0xF021 -> '*'
            0xF022 -> ':'
            0xF023 -> '<'
            0xF024 -> '>'
            0xF025 -> '?'
            0xF026 -> '\\'
            0xF027 -> '|'
            else -> null
        }
        // Code points U+F001 to U+F01F drop by 0xF000, so U+F009 becomes a tab; others pass
        // through unchanged.
        if (unmasked != null) s.append(unmasked) else if (cp in 0xF001..0xF01F) s.appendCodePoint(cp - 0xF000) else s.appendCodePoint(cp)
    }
}
