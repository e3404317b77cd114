package app.renlevo.desktop.data

import app.renlevo.android.model.FolderResolver.FolderLocation
import app.renlevo.android.model.FolderResolver.ResolveOutcome
import app.renlevo.android.model.FolderResolver
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Persists where downloaded music is stored. Selection-only — no blob copying happens here. */
class DownloadFolderStore(
    private val choiceFile: Path = AppDirectories.dataDir().resolve("download-folder.json"),
    val defaultRoot: Path = AppDirectories.stateDir().resolve("downloads"),
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val rootState = MutableStateFlow<FolderLocation>(FolderLocation.DefaultFolder(defaultRoot))
    val root: StateFlow<FolderLocation> = rootState.asStateFlow()

    private val movingState = MutableStateFlow(false)
    val moving: StateFlow<Boolean> = movingState.asStateFlow()

    @Volatile private var choicePath: String? = null

    init {
        choicePath = FileStore.readText(choiceFile)?.let {
            // Unparsable JSON or a blank path both load as no choice.
            runCatching { json.decodeFromString(Choice.serializer(), it).path }.getOrNull()?.ifBlank { null }
        }
        resolveRoot()
    }

    @Serializable private data class Choice(val path: String? = null)

    /** The configured folder path, whether or not it currently resolves to a readable root. */
    fun getChoicePath(): String? = choicePath
    /**
     * True whenever a choice is stored, even if that folder does not currently resolve. This is
     * separate from the moving flow, which only setMoving changes.
     */
    fun hasChoice(): Boolean = choicePath != null

    /** The live resolved root, otherwise the last configured choice, otherwise an empty string. */
    fun getRootPath(): String = rootState.value.resolvedPath?.toString() ?: choicePath.orEmpty()

    fun currentRoot(): FolderLocation = resolveRoot()

    /**
     * Serializes resolution and the state update. choicePath is volatile because setChoice and
     * clearChoice write it without this lock.
     */
    @Synchronized
    fun resolveRoot(): FolderLocation {
        val selected = choicePath
        val outcome = when (selected) {
            null -> ResolveOutcome.None
            else -> runCatching { Paths.get(selected) }.getOrNull()?.let { ResolveOutcome.Resolved(it, false) } ?: ResolveOutcome.Failed
        }
        val resolved = FolderResolver.resolve(defaultRoot, outcome, selected, Companion::isReachableDirectory)
        if (resolved is FolderLocation.DefaultFolder) {
            // Only the default folder is created, and failure is ignored. A chosen folder is never
            // created here.
            runCatching { Files.createDirectories(resolved.path) }
        }
        if (resolved != rootState.value) {
            println("[downloads] download root: $resolved")
            rootState.value = resolved
        }
        return resolved
    }

    fun setChoice(path: Path) {
        // A marker write failure is ignored and the choice is still saved. Without the marker,
        // isReachableDirectory rejects the folder.
        runCatching { writeMarker(path) }
        FileStore.writeText(choiceFile, json.encodeToString(Choice.serializer(), Choice(path.toString())))
        choicePath = path.toString()
        resolveRoot()
    }

    fun clearChoice() {
        // A failed delete is ignored. Memory is cleared anyway, but the file may be read again on
        // the next start.
        runCatching { Files.deleteIfExists(choiceFile) }
        choicePath = null
        resolveRoot()
    }

    fun setMoving(value: Boolean) {
        movingState.value = value
    }

    companion object {
        /** Stable marker identifying a folder as an app-managed downloads root. */
        private const val MARKER = ".renlevo-downloads"

        fun writeMarker(root: Path) {
            val marker = root.resolve(MARKER)
            // An existing marker is left unchanged.
            if (!Files.exists(marker)) {
                Files.writeString(marker, "RenleVo keeps downloaded music in this folder. Removing this file makes RenleVo treat the folder as not connected.\n")
            }
        }

        /** True only when [path] is a directory that currently carries the app downloads-root marker. */
        fun isReachableDirectory(path: Path): Boolean =
            runCatching { Files.isDirectory(path) && Files.exists(path.resolve(MARKER)) }.getOrDefault(false)
    }
}
