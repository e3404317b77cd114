package app.renlevo.desktop.scenes

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.renderComposeScene
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import org.jetbrains.skia.EncodedImageFormat

/**
 * Renders [YearInReviewSummary] to a 9:16 (540x960) PNG via Compose Multiplatform's
 * `renderComposeScene`, which works off-screen (no window needed).
 */
internal object ShareImageWriter {
    /** The user's Pictures folder if it exists, otherwise the home directory. */
    fun defaultOutputDir(): Path {
        // If user.home is unset, orEmpty keeps a null from reaching Path.of.
        val home = Path.of(System.getProperty("user.home").orEmpty())
        // A Pictures path that is missing or is not a directory falls back to home.
        return home.resolve("Pictures").takeIf { Files.isDirectory(it) } ?: home
    }

    /**
     * Render [summary] at 9:16 **portrait** and write the PNG into [outDir]. Returns the written
     * file, or null when encoding yields nothing or rendering / writing fails.
     */
    fun writePng(
        summary: YearInReviewSummary,
        accentColor: Color,
        backgroundColor: Color,
        outDir: Path,
    ): Path? = runCatching {
        // 540x960 is 9:16 portrait: 540 / 9 = 60 and 60 * 16 = 960.
        val w = 540
        val h = 960
        val image = renderComposeScene(width = w, height = h) {
            YearInReviewShareCard(summary, accentColor, backgroundColor)
        }
        // When encoding gives null, nothing is created or written and the result is null.
        image.encodeToData(EncodedImageFormat.PNG)?.bytes?.let { bytes ->
            Files.createDirectories(outDir)
            // The name depends only on the year, so rendering the same year again replaces the
            // earlier file.
            val out = outDir.resolve("RenleVo-${summary.year}-Year-in-Review.png")
            // TRUNCATE_EXISTING keeps a shorter PNG from leaving old trailing bytes.
            Files.write(out, bytes, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
            out
        }
    }.onFailure { e ->
        System.err.println("[RenleVo] Year in Review share render failed: $e")
    }.getOrNull()
}
