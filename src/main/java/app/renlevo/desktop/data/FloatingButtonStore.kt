/*
 * Keeps a FloatingButtonPosition as JSON in floating-button.json under the given directory, which
 * defaults to AppDirectories.dataDir(). Loading and saving share that path and one Json instance,
 * and neither lets an exception escape.
 */
package app.renlevo.desktop.data

import java.nio.file.Path
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class FloatingButtonStore(private val directory: Path = AppDirectories.dataDir()) {
    /**
     * Extra keys in the file are skipped instead of making decoding fail, so the default is not
     * used just because of them.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val positionFile: Path
        get() = directory.resolve("floating-button.json")

    // Falls back to the default when the file is missing, unreadable or holds fractions outside 0..1.
    fun loadPosition(): FloatingButtonPosition = FileStore.readText(positionFile)
        ?.let { runCatching { json.decodeFromString<FloatingButtonPosition>(it) }.getOrNull() }
        ?.takeIf { it.fractionX in 0.0..1.0 && it.fractionY in 0.0..1.0 }
        ?: DEFAULT_POSITION

    fun savePosition(position: FloatingButtonPosition) {
        // Encoding or write failures are discarded, and the caller is not told that the save did
        // not happen.
        runCatching { FileStore.writeText(positionFile, json.encodeToString(position)) }
    }

    private companion object {
        /**
         * Both fractions sit at the top of the 0..1 range that loadPosition accepts.
         */
        val DEFAULT_POSITION = FloatingButtonPosition(fractionX = 1.0, fractionY = 1.0)
    }
}
