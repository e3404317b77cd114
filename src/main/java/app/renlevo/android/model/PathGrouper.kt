package app.renlevo.android.model

/**
 * Derive grouping, folder trees and display names for playlists whose names hold a path
 * (`Sports/Soccer`).
 *
 * Three derived representations are exposed:
 *
 *  - **Nearest-parent grouping** ([groupByPath]) — playlists sharing an immediate parent directory
 *    are merged under one row (the parent folder name).
 *  - **Per-folder hierarchy** ([buildTree]) — recursive tree that mirrors the subfolder structure,
 *    with intermediate nodes for any ancestor that has no playlist directly. Folder names
 *    are returned trimmed but case-preserved.
 *  - **Last-segment labels** ([lastSegment]) — the row label for a path (`Sports` for
 *    `Disney/Movies/Sports`).
 */
object PathGrouper {
    /** Split a path on [separator]; null when absent, when segments are invalid, or when there is no real group (leading segment plus at least one more). */
    fun splitPath(path: String, separator: String): List<String>? {
        // String.contains("") is always true, so an empty separator has to be rejected here or it
        // would reach split.
        if (separator.isEmpty() || !path.contains(separator)) return null
        val segments = path.split(separator).map { it.trim() }
        // Checked before empty segments are dropped, so "/Sports/Soccer" and "Sports/Soccer/" stay
        // ungrouped. Whitespace-only edge segments count as empty after trim.
        if (segments.first().isEmpty() || segments.last().isEmpty()) return null   // leading / trailing separator
        // Empty interior segments are dropped, so "Sports//Soccer" yields ["Sports", "Soccer"].
        val cleaned = segments.filter { it.isNotEmpty() }   // tolerate interior // duplicates
        if (cleaned.size < 2) return null   // needs a parent and a leaf
        return cleaned
    }

    /** One row in the folders-on render list: a merged group, or a single loose playlist. */
    sealed interface Group<T> {
        data class FolderGroup<T>(val name: String, val items: List<T>) : Group<T> {
            override fun toString() = "Folder(name=$name, items=$items)"
        }
        data class LooseGroup<T>(val item: T) : Group<T> {
            override fun toString() = "Loose(item=$item)"
        }
    }

    /**
     * Nearest-parent grouping: paths sharing an immediate parent directory merge into one
     * [Group.FolderGroup] (named after that parent, first-occurrence order). Paths without a usable
     * parent stay [Group.LooseGroup]s exactly where they appeared. Leaf names play no part.
     */
    fun <T> groupByPath(items: List<T>, separator: String, pathOf: (T) -> String): List<Group<T>> {
        val groups = mutableListOf<Group<T>>()
        val index = mutableMapOf<String, Int>()     // case-insensitive parent-path key → FolderGroup slot
        for (item in items) {
            val segments = splitPath(pathOf(item), separator) ?: run {
                groups += Group.LooseGroup(item)
                continue
            }
            val prefix = segments.dropLast(1)       // non-empty by construction (≥2 real segments)
            // Segments are lowercased, so parents differing only in case share one group. The
            // first occurrence's casing names it.
            val key = prefix.joinToString("\u001F") { it.lowercase() }
            val slot = index[key]
            // The index only ever records slots created for a FolderGroup, so this cast matches.
            val existing = slot?.let { groups[it] as? Group.FolderGroup<T> }
            if (slot != null && existing != null) {
                // The group keeps its first position and name; later items are appended in input
                // order.
                groups[slot] = Group.FolderGroup(existing.name, existing.items + item)
            } else {
                index[key] = groups.size
                // The name is the whole parent path rejoined from trimmed segments. For example, "
                // Disney // Movies/Sports" gives "Disney/Movies".
                groups += Group.FolderGroup(prefix.joinToString(separator), listOf(item))
            }
        }
        return groups
    }

    /** [groupByPath] that passes items through untouched when folders are disabled; an empty separator falls back to `/`. */
    fun <T> groupByPathIf(
        items: List<T>, enabled: Boolean, separator: String, pathOf: (T) -> String,
    ): List<Group<T>> =
        if (!enabled) items.map { Group.LooseGroup(it) }
        else groupByPath(items, separator.ifEmpty { "/" }, pathOf)

    /**
     * The leaf of a path — the row label once grouping is on.
     */
    fun lastSegment(path: String, separator: String): String {
        val segments = splitPath(path, separator)
        // Without a usable group the full path is returned untrimmed, so "Sports" and "/Sports"
        // come back as given.
        return segments?.last() ?: path
    }

    /** Passes the full name through untouched when folders are disabled; an empty separator falls back to `/`. */
    fun lastSegmentIf(path: String, enabled: Boolean, separator: String): String =
        if (!enabled) path
        else lastSegment(path, separator.ifEmpty { "/" })

    /**
     * One row in the recursive folder tree — either a playlist (leaf) or a [FolderNode].
     *
     * Entries keep the order in which they were first seen.
     */
    sealed interface Entry<T> {
        data class PlaylistEntry<T>(val item: T) : Entry<T> {
            override fun toString() = "Playlist(item=$item)"
        }
        data class FolderEntry<T>(val node: FolderNode<T>) : Entry<T> {
            override fun toString() = "Folder(node=$node)"
        }
    }

    /**
     * Recursive tree node: subfolders and direct playlists in the order they were first seen.
     */
    data class FolderNode<T>(
        val name: String,                   // display name (original case, last segment)
        val keyPath: List<String>,          // canonical (lowercased) segment keys; root = []
        val entries: List<Entry<T>>,
    ) {
        /** Total descendant count — sub-folder contents recursively plus direct playlists. */
        val count: Int = entries.sumOf { when (it) { is Entry.PlaylistEntry<*> -> 1; is Entry.FolderEntry -> it.node.count } }

        override fun toString() = "Node(name=$name, keyPath=$keyPath, entries=$entries)"
    }

    /** Slot for [buildTree]; tags whether the entry is a subfolder name-segment (used to look up the child) or an actual playlist. */
    private sealed interface TreeSlot<T> {
        class KeySlot<T>(val key: String) : TreeSlot<T>
        class ItemSlot<T>(val item: T) : TreeSlot<T>
    }

    /** Mutable tree builder; matches every sub-folder by its case-insensitive segment key. */
    private class TreeBuilder<T>(val name: String, val keyPath: List<String>) {
        val children = mutableListOf<TreeSlot<T>>()
        val childIndex = mutableMapOf<String, TreeBuilder<T>>()

        fun add(item: T, path: List<String>) {
            val segment = path.firstOrNull()
            if (segment == null) {
                // No segments remain, so the playlist sits directly in this folder.
                children += TreeSlot.ItemSlot(item)
                return
            }
            val key = segment.lowercase()
            // Only the first sighting of a key adds a KeySlot, which fixes the folder's position
            // and keeps that occurrence's casing as its name.
            val child = childIndex.getOrPut(key) {
                val created = TreeBuilder<T>(segment, keyPath + key)
                childIndex[key] = created
                children += TreeSlot.KeySlot(key)
                created
            }
            child.add(item, path.drop(1))
        }

        /** Compose the node from the slots in insertion order, building subfolders recursively. */
        fun build(): FolderNode<T> {
            val entries = children.mapNotNull { slot ->
                when (slot) {
                    is TreeSlot.ItemSlot<T> -> Entry.PlaylistEntry(slot.item)
                    is TreeSlot.KeySlot<T> -> childIndex[slot.key]?.let { Entry.FolderEntry(it.build()) }
                }
            }
            return FolderNode(name, keyPath, entries)
        }
    }

    /** Build the per-folder hierarchy for a list of playlists. */
    fun <T> buildTree(
        items: List<T>, separator: String, pathOf: (T) -> String,
    ): List<Entry<T>> {
        val root = TreeBuilder<T>("", emptyList())
        for (item in items) {
            val segments = splitPath(pathOf(item), separator)
            // The leaf is dropped because only parent folders become nodes. Unusable paths give an
            // empty list, which places the item at the root.
            val dirSegments = segments?.dropLast(1) ?: emptyList()   // names of each parent folder
            root.add(item, dirSegments)
        }
        return root.build().entries
    }

    /**
     * Pass-through (every item as a [Entry.PlaylistEntry]) when folders are off; otherwise build
     * the recursive tree.
     *
     * @param separator captured separator; falls back to `/` when empty.
     */
    fun <T> groupOrWrapByPath(
        items: List<T>, enabled: Boolean, separator: String, pathOf: (T) -> String,
    ): List<Entry<T>> =
        if (!enabled) items.map { Entry.PlaylistEntry(it) }
        else buildTree(items, separator.ifEmpty { "/" }, pathOf)

    /** Walk [path] (a list of canonical segment keys) down the tree and return the matching [FolderNode]. */
    fun <T> findFolderAt(entries: List<Entry<T>>, path: List<String>): FolderNode<T>? {
        var current: FolderNode<T>? = null
        var level = entries
        for (key in path) {
            // Keys are compared exactly against lowercased keyPath segments, so a mixed-case key
            // finds nothing.
            val match = level.filterIsInstance<Entry.FolderEntry<T>>().map { it.node }.firstOrNull { node ->
                val last = node.keyPath.lastOrNull()
                last == key
            } ?: return null
            current = match
            level = match.entries
        }
        // Stays null for an empty path; findEntriesAt handles the root case first.
        return current
    }

    /** Direct children at the node identified by canonical [path] (segment keys). Root is `[]`. */
    fun <T> findEntriesAt(entries: List<Entry<T>>, path: List<String>): List<Entry<T>>? {
        // The root has no FolderNode, so an empty path yields the given list itself.
        if (path.isEmpty()) return entries
        val node = findFolderAt(entries, path) ?: return null
        return node.entries
    }

    /** Recursive name-filter on an entry list: folders cascade by retaining matching descendants, playlists by the predicate. */
    fun <T> filterEntries(items: List<Entry<T>>, predicate: (T) -> Boolean): List<Entry<T>> =
        items.mapNotNull { entry ->
            when (entry) {
                is Entry.PlaylistEntry<T> -> entry.takeIf { predicate(it.item) }
                is Entry.FolderEntry<T> -> {
                    val kept = filterEntries(entry.node.entries, predicate)
                    // Folders with no matching descendant are dropped. copy runs the constructor
                    // again, so count reflects only the kept entries.
                    if (kept.isEmpty()) null
                    else Entry.FolderEntry(entry.node.copy(entries = kept))
                }
            }
        }
}
