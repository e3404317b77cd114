package app.renlevo.desktop.data

import java.nio.file.Path
import kotlinx.serialization.json.Json

/**
 * Persists the main window frame to `window.json` in the RenleVo data directory so the app
 * reopens at its last position and size.
 *
 * A [WindowFrame] is read and written as a whole, so a plain nullable round-trip suffices.
 */
class WindowStateStore(private val directory: Path = AppDirectories.dataDir()) {
    /** Unknown keys are skipped rather than failing the read. */
    private val json = Json { ignoreUnknownKeys = true }

    private fun windowFile(): Path = directory.resolve("window.json")

    /**
     * Returns null for a missing, unreadable, undecodable or implausible file, so the caller opens
     * at its default size.
     */
    fun load(): WindowFrame? {
        val text = AtomicFiles.readText(windowFile()) ?: return null
        // Anything not a frame, including a corrupt file, reads as "nothing saved".
        val frame = runCatching { json.decodeFromString<WindowFrame>(text) }
            .getOrNull() ?: return null

        // A frame smaller than the minimum or far offscreen is treated as "nothing saved",
        // so the next launch falls back to the default size.
        if (frame.width < MIN_PLAUSIBLE_DIMENSION_DP || frame.height < MIN_PLAUSIBLE_DIMENSION_DP) return null
        // Only the lower bound is checked: x = -9_999 is kept, while x = -10_001 reads as nothing
        // saved.
        if (frame.x < MIN_PLAUSIBLE_OFFSCREEN_COORDINATE_DP || frame.y < MIN_PLAUSIBLE_OFFSCREEN_COORDINATE_DP) return null
        return frame
    }

    /**
     * The write is atomic, so a crash mid-save still leaves the previous frame readable.
     */
    fun save(frame: WindowFrame) {
        // Failures are deliberately swallowed: a frame that fails to save is simply not remembered.
        runCatching { AtomicFiles.writeText(windowFile(), json.encodeToString(frame)) }
    }

    private companion object {
        /** Smallest width or height accepted from a saved frame. */
        private const val MIN_PLAUSIBLE_DIMENSION_DP = 320f

        /**
         * Lowest x or y accepted from a saved frame; loose enough not to reject a window
         * dragged partially offscreen.
         */
        private const val MIN_PLAUSIBLE_OFFSCREEN_COORDINATE_DP = -10_000f
    }
}
