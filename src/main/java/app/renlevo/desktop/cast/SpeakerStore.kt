/*
 * Keeps the saved speaker list in a StateFlow and mirrors each change to speakers.json in the
 * given directory. The list is read from disk once, at construction. Each add, rename or remove
 * builds a new list and passes it to persistSpeakers, which publishes it to collectors before
 * writing it. An empty list deletes the file instead of writing it.
 */
package app.renlevo.desktop.cast

import app.renlevo.android.api.cast.SavedSpeaker
import app.renlevo.android.api.cast.SpeakerListUtils
import app.renlevo.desktop.data.AppDirectories
import app.renlevo.desktop.data.FileStore
import java.nio.file.Path
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class SpeakerStore(private val directory: Path = AppDirectories.dataDir()) {

    private val json = Json {
        ignoreUnknownKeys = true
    }
    private val speakerSerializer = ListSerializer(SavedSpeaker.serializer())
    /**
     * Must stay below json and speakerSerializer, because this initializer runs loadSpeakers
     * during construction and properties declared later would still be unset at that point.
     */
    private val speakersState = MutableStateFlow(loadSpeakers())

    val speakers: StateFlow<List<SavedSpeaker>> = speakersState.asStateFlow()

    private val speakersFile: Path get() = directory.resolve("speakers.json")

    /** The current speaker list, synchronously. */
    fun currentSpeakers(): List<SavedSpeaker> = speakersState.value

    /** Whether a speaker with this device id is already saved. Used to keep re-saves a no-op. */
    fun hasSpeaker(udn: String): Boolean = currentSpeakers().any { it.udn == udn }

    fun addSpeaker(udn: String, name: String, location: String) {
        // A duplicate udn returns early, so the first saved name and location are kept.
        if (hasSpeaker(udn)) return
        persistSpeakers(currentSpeakers() + SavedSpeaker(udn, name, location))
    }

    fun renameSpeaker(udn: String, name: String?) {
        persistSpeakers(SpeakerListUtils.renameSpeaker(name, udn, currentSpeakers()))
    }

    fun removeSpeaker(udn: String) {
        persistSpeakers(currentSpeakers().filter { it.udn != udn })
    }

    private fun persistSpeakers(list: List<SavedSpeaker>) {
        speakersState.value = list
        // Any write or delete failure is swallowed, and the in-memory list already holds the new
        // value.
        runCatching {
            if (list.isEmpty()) FileStore.deleteFile(speakersFile)
            else FileStore.writeText(speakersFile, json.encodeToString(speakerSerializer, list))
        }
    }

    private fun loadSpeakers(): List<SavedSpeaker> {
        val text = FileStore.readText(speakersFile) ?: return emptyList()
        // A null read yields an empty list. So does JSON that fails to decode. Unknown keys are
        // tolerated through ignoreUnknownKeys.
        return runCatching { json.decodeFromString(speakerSerializer, text) }
            .getOrDefault(emptyList())
    }

    private companion object
}
