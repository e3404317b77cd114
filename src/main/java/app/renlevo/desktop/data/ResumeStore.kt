/*
 * Reads and rewrites one JSON file on the IO dispatcher; each public call reads the whole map from
 * disk, changes it and writes it back atomically, so no copy is kept in memory between calls.
 */
package app.renlevo.desktop.data

import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Keeps the "pick up where you left off" state under [directory].
 *
 * It is a small JSON map, collectionId to the last [ResumePoint]s, capped at [MAX_ENTRIES]
 * (the most recently updated ones) so the file never grows without bound.
 */
class ResumeStore(private val directory: Path = AppDirectories.stateDir()) {
    /**
     * Extra fields in the stored points are skipped instead of making the whole file fail to
     * decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    private val pointsSerializer: KSerializer<Map<String, ResumePoint>> =
        MapSerializer(String.serializer(), ResumePoint.serializer())

    private fun resumeFile(): Path = ScopedFiles.resolve(directory, "resume.json")

    suspend fun loadPoint(collectionId: String): ResumePoint? = withContext(Dispatchers.IO) {
        readPoints()[collectionId]
    }

    suspend fun savePoint(point: ResumePoint): Unit = withContext(Dispatchers.IO) {
        // A point for an existing collectionId replaces the old one; after sorting by updatedAtMs,
        // takeLast keeps the 200 newest, so with 201 entries the oldest is dropped, even the new
        // point if it is the oldest.
        val trimmed = (readPoints() + (point.collectionId to point))
            .entries
            .sortedBy { it.value.updatedAtMs }
            .takeLast(MAX_ENTRIES)
            .associate { it.key to it.value }
        FileStore.writeTextAtomically(resumeFile(), json.encodeToString(pointsSerializer, trimmed))
    }

    suspend fun removePoint(collectionId: String): Unit = withContext(Dispatchers.IO) {
        val points = readPoints()
        // Skips the write when there is nothing to remove.
        if (collectionId !in points) return@withContext
        FileStore.writeTextAtomically(
            resumeFile(),
            json.encodeToString(pointsSerializer, points - collectionId),
        )
    }

    private fun readPoints(): Map<String, ResumePoint> {
        val raw = FileStore.readText(resumeFile()) ?: return emptyMap()
        // A missing file or any decode failure gives an empty map, so the next save overwrites it.
        return runCatching { json.decodeFromString(pointsSerializer, raw) }.getOrDefault(emptyMap())
    }

    companion object {
        private const val MAX_ENTRIES = 200
    }
}
