/*
 * Maps artist names as the server sends them to the names shown, loaded from a JSON file into a
 * StateFlow at construction and on reload. put and removeCorrection go through save, which writes
 * the file on the IO dispatcher before publishing the new map. The apply functions rename tracks,
 * albums and artists from the map that is current at the call.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.ArtistCredit
import app.renlevo.android.model.Track
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The artist names the user corrected, per account (artist-name-corrections.json): a name as the
 * server gives it, and the name shown for it across the library.
 */
class ArtistNameCorrections(private val directory: Path = AppDirectories.stateDir()) {
    /**
     * Must stay above state, because state's initializer calls load, which uses this serializer;
     * properties initialize in order.
     */
    private val serializer = MapSerializer(String.serializer(), String.serializer())
    private val state = MutableStateFlow(load())
    val corrections: StateFlow<Map<String, String>> = state.asStateFlow()

    fun reload() { state.value = load() }

    /**
     * A single lookup, not chained: with A→B and B→C stored, A shows as B.
     */
    fun nameFor(name: String): String = state.value[name] ?: name

    /** The server's name of [shown], or null when it is not a corrected name. */
    fun originalOf(shown: String): String? = state.value.entries.firstOrNull { it.value == shown }?.key

    /**
     * Blank names and self-mappings are dropped, and a new entry replaces an existing one for the
     * same name.
     */
    suspend fun put(map: Map<String, String>) = save(state.value + map.filter { (from, to) -> from.isNotBlank() && to.isNotBlank() && from != to })

    suspend fun removeCorrection(name: String) = save(state.value - name)

    /**
     * With no corrections, the input list itself is returned without copying.
     */
    fun applyTo(tracks: List<Track>): List<Track> = if (state.value.isEmpty()) tracks else tracks.map {
        it.copy(artist = it.artist?.let(::nameFor), albumArtist = it.albumArtist?.let(::nameFor), albumArtists = credited(it.albumArtists))
    }

    fun applyToAlbums(albums: List<Album>): List<Album> = if (state.value.isEmpty()) albums else albums.map {
        it.copy(artist = it.artist?.let(::nameFor), credits = credited(it.credits))
    }

    fun applyToArtists(artists: List<Artist>): List<Artist> = if (state.value.isEmpty()) artists else artists.map { it.copy(name = nameFor(it.name)) }

    private fun credited(credits: List<ArtistCredit>) = credits.map { it.copy(name = nameFor(it.name)) }

    /**
     * If the write throws, state is never assigned and keeps its old map.
     */
    private suspend fun save(next: Map<String, String>) = withContext(Dispatchers.IO) {
        FileStore.writeText(file(), Json.encodeToString(serializer, next))
        state.value = next
    }

    /**
     * JSON that fails to decode gives an empty map rather than an error.
     */
    private fun load(): Map<String, String> =
        FileStore.readText(file())?.let { runCatching { Json.decodeFromString(serializer, it) }.getOrNull() }.orEmpty()

    private fun file(): Path = ScopedFiles.resolve(directory, "artist-name-corrections.json")
}
