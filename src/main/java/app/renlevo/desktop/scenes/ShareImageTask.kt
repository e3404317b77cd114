/*
 * Holds a summary and two colors, and on invocation writes them as a PNG into the writer's default
 * output directory, returning that path or null.
 */
package app.renlevo.desktop.scenes

import androidx.compose.ui.graphics.Color
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

class ShareImageTask(
    private val summary: YearInReviewSummary,
    private val from: Color,
    private val to: Color,
) {
    suspend operator fun invoke(scope: CoroutineScope): Path? =
        ShareImageWriter.writePng(summary, from, to, ShareImageWriter.defaultOutputDir())
}
