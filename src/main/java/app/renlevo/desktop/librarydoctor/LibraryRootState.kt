/*
 * Tracks the chosen music folder for one source and direction, persisting it in a key-value store
 * and publishing it through a state flow. updateRoot selects the store key and loads its value.
 * setRoot and clearRoot write under that key, so they do nothing before updateRoot or after reset.
 * getRootDirectory resolves the published value to a directory on the IO dispatcher.
 */
package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.librarydoctor.KeyValueStore
import app.renlevo.android.api.librarydoctor.LibraryDoctorReportCache
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.jvm.Synchronized
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

class LibraryRootState(
    private val store: KeyValueStore,
) {
    companion object {
        fun buildKey(source: String, direction: String): String {
            return "renlevo.metadataPush.libraryRoot." + LibraryDoctorReportCache.accountKey(source, direction)
        }
    }

    private val rootFlow = MutableStateFlow<String?>(null)
    val rootState: StateFlow<String?> = rootFlow.asStateFlow()

    private var isReady: Boolean = false
    fun isReady(): Boolean = isReady
    /** Whether files may be written into the music folder: where [PlatformGate] allows writes. */
    fun isWritable(): Boolean = PlatformGate.isEnabled()
    /** No music folder is chosen yet. */
    val needsMusicFolder: Boolean get() = rootFlow.value == null

    private var currentRoot: String? = null

    @Synchronized
    fun updateRoot(source: String, direction: String) {
        val key = buildKey(source, direction)
        isReady = true
        // A repeat call with the same key skips reloading from the store but still marks the state
        // ready.
        if (key == currentRoot) return
        currentRoot = key

        // A blank stored value, such as the one clearRoot writes, reads back as no folder.
        rootFlow.value = store.getValue(key).takeUnless { it.isNullOrBlank() }
    }

    @Synchronized
    fun reset() {
        currentRoot = null
        isReady = false
        rootFlow.value = null
    }

    @Synchronized
    fun setRoot(path: Path) {
        val key = currentRoot ?: return
        // The path is made absolute and normalized, so relative or dotted forms are stored as one
        // string.
        val normalized = path.toAbsolutePath().normalize().toString()
        store.setValue(key, normalized)
        rootFlow.value = normalized
    }

    @Synchronized
    fun clearRoot() {
        val key = currentRoot ?: return
        store.setValue(key, "")
        rootFlow.value = null
    }

    suspend fun getRootDirectory(): Path? {
        val rawPath = rootFlow.value ?: return null
        return withContext(Dispatchers.IO) {
            // A path that fails to parse, or that is not an existing directory, yields null.
            runCatching { Paths.get(rawPath) }
                .getOrNull()
                ?.takeIf { Files.isDirectory(it) }
        }
    }

}
