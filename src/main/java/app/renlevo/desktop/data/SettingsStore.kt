/*
 * Holds desktop settings in a StateFlow that is seeded once from a JSON file and written back to
 * that file on each change. Each update runs under a mutex: the transform is applied to the
 * in-memory state first, then the new value is converted to a DTO, encoded and written through
 * AtomicFiles on the IO dispatcher. Every setter goes through update, so concurrent changes to the
 * flow and the file follow one order.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.EqualizerSettings
import app.renlevo.android.model.HighlightMode
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Keeps desktop settings as a pretty-printed JSON file (settings.json) in [directory].
 */
class SettingsStore(private val directory: Path = AppDirectories.dataDir()) {
    /**
     * ignoreUnknownKeys lets a file with extra fields still load, and encodeDefaults writes every
     * field.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
        encodeDefaults = true
        explicitNulls = false
    }
    private val settingsFile: Path
        get() = directory.resolve("settings.json")

    /**
     * load() runs during construction and reads the file on the calling thread.
     */
    private val mutableState = MutableStateFlow(load())
    private val writeLock = Mutex()
    val state: StateFlow<DesktopSettings> = mutableState.asStateFlow()
    val flow: StateFlow<DesktopSettings> get() = state
    fun state(): StateFlow<DesktopSettings> = state
    fun settings(): StateFlow<DesktopSettings> = state
    val settings: DesktopSettings
        get() = mutableState.value

    /** Applies [transform] to the in-memory state, then writes it; returns whether the write succeeded. */
    suspend fun update(transform: (DesktopSettings) -> DesktopSettings): Boolean = writeLock.withLock {
        // The state changes before the write, so collectors see the new value even when the write
        // fails and update returns false.
        val next = mutableState.updateAndGet(transform)
        withContext(Dispatchers.IO) {
            runCatching {
                AtomicFiles.writeText(
                    settingsFile,
                    json.encodeToString(SettingsDto.serializer(), next.toDto()),
                )
            }.isSuccess
        }
    }

    suspend fun replace(settings: DesktopSettings): Boolean = update { settings }

    suspend fun setEqualizer(equalizer: EqualizerSettings): Boolean =
        update { it.copy(equalizer = equalizer) }

    /**
     * karaokeChosen is true only for AUTO and false for any other mode.
     */
    suspend fun setMode(mode: HighlightMode): Boolean =
        update { it.copy(karaoke = mode, karaokeChosen = mode == HighlightMode.AUTO) }

    /** Sets tag editing on or off. */
    suspend fun setEdit(edit: Boolean): Boolean = update { it.copy(edit = edit) }

    // A missing or unreadable file falls back to the defaults.
    private fun load(): DesktopSettings = AtomicFiles.readText(settingsFile)
        ?.let { raw ->
            try {
                // Any exception from decoding or conversion gives null, which the elvis below
                // turns into defaults.
                json.decodeFromString(SettingsDto.serializer(), raw).toSettings()
            } catch (e: Exception) {
                null
            }
        }
        ?: DesktopSettings()

    private companion object
}
