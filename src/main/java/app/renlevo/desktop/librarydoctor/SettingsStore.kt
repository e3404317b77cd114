/*
 * Keeps the Library Doctor's string settings in one JSON object file, reading it once when the
 * store is built and holding the map in a state flow that the UI can observe. Each setValue
 * replaces or removes one key in memory and then rewrites the whole file from the current map,
 * while getValue reads only the in-memory map. The companion turns the map into booleans.
 */
package app.renlevo.desktop.librarydoctor

import app.renlevo.android.api.librarydoctor.KeyValueStore
import app.renlevo.android.api.librarydoctor.LibraryDoctorPrefs
import app.renlevo.desktop.data.AppDirectories
import app.renlevo.desktop.data.FileStore
import java.nio.file.Files
import java.nio.file.Path
import kotlin.jvm.Synchronized
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class SettingsStore(
    private val file: Path = AppDirectories.dataDir().resolve("library-doctor.json"),
) : KeyValueStore {

    private val json = Json { ignoreUnknownKeys = true }
    private val mapSerializer = MapSerializer(String.serializer(), String.serializer())
    /**
     * Kotlin runs property initializers in declaration order, so json and mapSerializer must stay
     * above this line, because loadSettings uses both while the object is still being built.
     */
    private val mutableSettings = MutableStateFlow(loadSettings())

    val settings: StateFlow<Map<String, String>> = mutableSettings.asStateFlow()

    @Synchronized
    override fun getValue(key: String): String? = mutableSettings.value[key]

    // A null value removes the key; write errors are ignored.
    @Synchronized
    override fun setValue(key: String, value: String?) {
        mutableSettings.update {
            if (value == null) it - key else it + (key to value)
        }
        runCatching { writeSettings() }
    }

    /**
     * Stores flags as the exact strings true and false, which showInSidebar and showAlbumNotes
     * compare against.
     */
    fun putFlag(key: String, value: Boolean) {
        setValue(key, if (value) "true" else "false")
    }

    private fun writeSettings() {
        Files.createDirectories(file.parent)
        FileStore.writeText(
            file,
            json.encodeToString(mapSerializer, mutableSettings.value)
        )
    }

    private fun loadSettings(): Map<String, String> {
        val content = FileStore.readText(file) ?: return emptyMap()
        // A file that holds no JSON object of strings gives an empty map, and the next setValue
        // then overwrites it with only the new key.
        return runCatching {
            json.decodeFromString(mapSerializer, content)
        }.getOrDefault(emptyMap())
    }

    companion object {
        /**
         * A missing key and any value but exactly "false" count as on, so this option and
         * showAlbumNotes default to shown.
         */
        fun showInSidebar(settings: Map<String, String>): Boolean =
            settings["renlevo.libraryDoctor.showInSidebar"] != "false"

        fun showCoverBadges(settings: Map<String, String>): Boolean =
            LibraryDoctorPrefs.parseFlag(settings["renlevo.libraryDoctor.showCoverBadges"])

        fun showAlbumNotes(settings: Map<String, String>): Boolean =
            settings["renlevo.libraryDoctor.showAlbumNotes"] != "false"
    }
}
