/*
 * Turns a flat list of Genre values into a tree of GenreNode values, either left flat, split at a
 * text delimiter, or split at symbol characters. Both tree builders walk each name's parts through
 * nested LinkedHashMaps of GenreTreeNode. First-seen order is therefore kept, and genres that
 * share leading parts share nodes. Each Genre is attached to the deepest node of its own path.
 * Album and song counts are summed up the tree when it is converted. sortGroups then reorders
 * every level recursively.
 */
package app.renlevo.android.model

object GenreGrouper {

    fun groupGenres(
        genres: List<Genre>,
        separationActive: Boolean,
        separationMode: String,
        separationDelimiter: String,
    ): List<GenreNode> {
        if (!separationActive) {
            return genres.map { genre -> genre.toGroup() }
        }

        // Any mode other than "symbols" falls through to delimiter splitting.
        return if (separationMode == "symbols") {
            buildSymbolTree(genres)
        } else {
            groupGenresByDelimiter(
                genres = genres,
                separationActive = true,
                separationDelimiter = separationDelimiter,
            )
        }
    }

    private fun buildSymbolTree(genres: List<Genre>): List<GenreNode> {
        val root = LinkedHashMap<String, GenreTreeNode>()

        for (genre in genres) {
            val words = splitWords(genre.name)
            if (words.isEmpty()) {
                // A name yields no words when it is blank or made only of separators, so it stays
                // a top-level node keyed by the full name.
                root.getOrPut(genre.name) { GenreTreeNode(genre.name, genre.name) }.genre = genre
                continue
            }

            var currentLevel = root
            var currentNode: GenreTreeNode? = null
            // For "Rock → Indie", where the arrow is a math symbol, the pairs are ("Rock", "Rock")
            // and ("Indie", "Rock → Indie"). Rock gets path "Rock", and the leaf Indie gets the
            // full name.
            words.forEachIndexed { index, (word, prefixName) ->
                // The deepest node keeps the full genre name as its path.
                val nodePath = if (index == words.lastIndex) genre.name else prefixName
                // Nodes are keyed by word alone, so equal words at the same level merge, and the
                // path given at first insertion is kept.
                val node = currentLevel.getOrPut(word) { GenreTreeNode(word, nodePath) }
                currentNode = node
                currentLevel = node.children
            }
            // If another genre already reached this same node, its Genre is replaced.
            currentNode?.genre = genre
        }

        return root.values.map { it.toGroup() }
    }

    fun groupGenresByDelimiter(
        genres: List<Genre>,
        separationActive: Boolean,
        separationDelimiter: String,
    ): List<GenreNode> {
        // An empty delimiter is treated like inactive separation and gives the flat list.
        if (!separationActive || separationDelimiter.isEmpty()) {
            return genres.map { genre -> genre.toGroup() }
        }

        val root = LinkedHashMap<String, GenreTreeNode>()
        for (genre in genres) {
            val parts = genre.name.split(separationDelimiter)
                .map { it.trim() }
                .filter { it.isNotEmpty() }

            if (parts.isEmpty()) {
                root.getOrPut(genre.name) { GenreTreeNode(genre.name, genre.name) }.genre = genre
                continue
            }

            var currentLevel = root
            var currentNode: GenreTreeNode? = null
            var path = ""
            for (part in parts) {
                // The path is rebuilt from trimmed parts, so "Rock / Indie" with delimiter "/"
                // gets path "Rock/Indie" and not the original name.
                path = if (path.isEmpty()) part else "$path$separationDelimiter$part"
                val node = currentLevel.getOrPut(part) { GenreTreeNode(part, path) }
                currentNode = node
                currentLevel = node.children
            }
            currentNode?.genre = genre
        }

        return root.values.map { it.toGroup() }
    }

    fun sortGroups(groups: List<GenreNode>, sortOrder: GenreSortOrder): List<GenreNode> {
        val byName = Comparator<GenreNode> { a, b -> NaturalOrder.naturalCompare(a.name, b.name) }
        val comparator = when (sortOrder) {
            GenreSortOrder.ALPHABETICAL -> byName
            // Equal song counts fall back to natural name order.
            GenreSortOrder.MOST_SONGS -> compareByDescending<GenreNode> { it.songCount }
                .then(byName)
        }

        // Children are sorted before their parent level, so the ordering applies at every depth.
        return groups
            .map { group -> group.copy(children = sortGroups(group.children, sortOrder)) }
            .sortedWith(comparator)
    }

    /**
     * In the flat form, the path equals the name and missing counts become 0.
     */
    private fun Genre.toGroup(): GenreNode = GenreNode(
        name = name,
        path = name,
        genre = this,
        children = emptyList(),
        albumCount = albumCount ?: 0,
        songCount = songCount ?: 0,
    )

    /**
     * Splits [name] at symbol characters into (word, prefix of [name] up to that word) pairs.
     */
    fun splitWords(name: String): List<Pair<String, String>> {
        val words = mutableListOf<Pair<String, String>>()
        var wordStart = 0
        var index = 0

        // The loop steps by code point, so a surrogate pair is checked as one character.
        while (index < name.length) {
            val codePoint = name.codePointAt(index)
            val charCount = Character.charCount(codePoint)
            if (isSeparator(codePoint)) {
                addWordSegment(name, wordStart, words, index)
                wordStart = index + charCount
            }
            index += charCount
        }

        // This adds the text after the last separator, or the whole name if there is none.
        addWordSegment(name, wordStart, words, name.length)
        return words
    }

    private fun addWordSegment(
        name: String,
        start: Int,
        words: MutableList<Pair<String, String>>,
        end: Int,
    ) {
        val word = name.substring(start, end).trim()
        if (word.isEmpty()) return
        var prefixEnd = end
        // Whitespace just before the separator is dropped from the prefix, so the prefix ends at
        // the word.
        while (prefixEnd > start && name[prefixEnd - 1].isWhitespace()) {
            prefixEnd -= 1
        }
        words.add(word to name.substring(0, prefixEnd))
    }

    fun isSeparator(codePoint: Int): Boolean {
        // Code points below 0x2000 are never separators, so ASCII symbols such as "+" or "/" stay
        // inside words.
        if (codePoint < 0x2000) return false
        val type = Character.getType(codePoint).toByte()
        return type == Character.OTHER_SYMBOL.toByte() ||
                type == Character.MATH_SYMBOL.toByte()
    }

    private class GenreTreeNode(
        val name: String,
        val path: String,
    ) {
        var genre: Genre? = null
        val children = LinkedHashMap<String, GenreTreeNode>()

        fun toGroup(): GenreNode {
            // A node's counts are its own Genre's counts plus all of its children's. Rock with 5
            // songs and a child Indie with 3 gives 8.
            val childGroups = children.values.map { it.toGroup() }
            return GenreNode(
                name = name,
                path = path,
                genre = genre,
                children = childGroups,
                albumCount = (genre?.albumCount ?: 0) + childGroups.sumOf { it.albumCount },
                songCount = (genre?.songCount ?: 0) + childGroups.sumOf { it.songCount },
            )
        }
    }
}
