/*
 * Keeps a most-recent-first list of search terms, read from a JSON file in the given directory and
 * cached in memory. Every public method is synchronized and starts from loadTerms, so the first
 * call reads the file and later calls reuse the cache. Every change goes through saveTerms, which
 * replaces the cache and then tries to write the file.
 */
package app.renlevo.desktop.data

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Recent search terms with a small rotation and persistence. */
class SearchRecentsStore(
    private val directory: Path = AppDirectories.stateDir(),
) {
    /**
     * Extra fields in the file are skipped instead of failing the decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    @Volatile
    private var cachedTerms: List<String>? = null

    private val recentsFilePath: Path
        get() = directory.resolve("search-recents.json")

    @Synchronized
    fun loadTerms(): List<String> {
        // The cache is set only by a load or a save, so after the first load the file is not read
        // again.
        cachedTerms?.let { return it }
        return runCatching {
            val path = recentsFilePath
            if (!Files.exists(path)) {
                emptyList()
            } else {
                val book = json.decodeFromString(Book.serializer(), Files.readString(path))
                book.terms
            }
        }.getOrDefault(emptyList())
            .also { cachedTerms = it }
    }

    @Synchronized
    fun addTerm(term: String): List<String> {
        val trimmed = term.trim()
        // Terms shorter than two characters after trimming leave the list unchanged.
        if (trimmed.length < 2) return loadTerms()

        // If the list is ["jazz", "rock"], adding " Jazz " gives ["Jazz", "rock"]: the old entry
        // is dropped regardless of case and the trimmed form goes first.
        val current = loadTerms().filterNot { it.equals(trimmed, ignoreCase = true) }
        // With 20 terms already stored, the oldest one is dropped.
        val updated = (listOf(trimmed) + current).take(MAX_TERMS)
        return saveTerms(updated)
    }

    @Synchronized
    fun removeTerm(term: String): List<String> {
        val current = loadTerms().filterNot { it.equals(term, ignoreCase = true) }
        return saveTerms(current)
    }

    @Synchronized
    fun clearTerms(): List<String> = saveTerms(emptyList())

    // Write failures are ignored; the in-memory list stays current.
    private fun saveTerms(terms: List<String>): List<String> {
        cachedTerms = terms
        runCatching {
            Files.createDirectories(directory)
            FileStore.writeText(recentsFilePath, json.encodeToString(Book.serializer(), Book(terms)))
        }
        return terms
    }

    @Serializable
    private data class Book(
        val terms: List<String> = emptyList(),
    )

    private companion object {
        const val MAX_TERMS = 20
    }
}
