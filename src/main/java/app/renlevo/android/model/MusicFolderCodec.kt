package app.renlevo.android.model

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Folder-list persistence codec. The route and list identity are part of the key.
 */
object MusicFolderCodec {

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Encodes as an array of two-string arrays, for example [["1","Music"],["2","Books"]].
     */
    private val folderListSerializer =
        ListSerializer(ListSerializer(String.serializer()))

    /**
     * Disk key for one route+folder-list pair; null when either half is blank, so callers treat
     * the snapshot as not persisted rather than keying it to a half-empty identity.
     */
    fun buildPreferenceKey(routeKey: String?, listIdentityFor: String?): String? {
        // Both halves are trimmed, so " home " and "home" give the same key.
        val route = routeKey?.trim().orEmpty()
        val listIdentity = listIdentityFor?.trim().orEmpty()
        if (route.isEmpty() || listIdentity.isEmpty()) return null
        // Example: route "home" and identity "abc" give "renlevo.knownMusicFolders.home|abc".
        return "renlevo.knownMusicFolders.$route|$listIdentity"
    }

    /** Encodes the full folder list losslessly (array of `[id, name]` pairs). */
    fun encodeFolders(folders: List<MusicFolder>): String =
        json.encodeToString(
            folderListSerializer,
            folders.map { listOf(it.id, it.name) },
        )

    /**
     * Lenient decode: returns empty for null/blank/corrupt input and silently drops
     * malformed entries.
     */
    fun decodeFolders(raw: String?): List<MusicFolder> {
        if (raw.isNullOrBlank()) return emptyList()
        // Malformed JSON or a wrong shape yields an empty list instead of throwing.
        val pairs = runCatching {
            json.decodeFromString(folderListSerializer, raw)
        }.getOrDefault(emptyList())
        // Entries without exactly two strings are dropped, and the rest keep their order.
        // [["1","A"],["2"]] gives one folder.
        return pairs.mapNotNull { pair ->
            if (pair.size == 2) MusicFolder(id = pair[0], name = pair[1]) else null
        }
    }

    /** An empty list is treated as "no snapshot": null. */
    fun encodeFoldersOrNull(folders: List<MusicFolder>): String? =
        folders.takeIf { it.isNotEmpty() }?.let { encodeFolders(it) }

    /**
     * Seeds [fromPosture] into [selection] only when the selection has no folders yet
     * and [fromPosture] is not empty; otherwise [selection] is returned unchanged.
     */
    fun fillEmptyFolders(selection: LibrarySelection, fromPosture: List<MusicFolder>): LibrarySelection =
        if (selection.available.isEmpty() && fromPosture.isNotEmpty()) {
            // Fill-only: a non-empty existing list always wins here, unlike replaceFolders.
            selection.copy(available = fromPosture)
        } else {
            selection
        }

    /**
     * Applies a remote folder list. A null or empty list is a no-op; otherwise the
     * folders replace the selection's list.
     */
    fun replaceFolders(selection: LibrarySelection, fromPosture: List<MusicFolder>?): LibrarySelection =
        if (fromPosture.isNullOrEmpty()) {
            // Null or empty input leaves the current folders untouched, so a blank remote response
            // never clears them.
            selection
        } else {
            // isNullOrEmpty smart-casts fromPosture to non-null in this branch.
            selection.copy(available = fromPosture).withAvailable(fromPosture)
        }
}
