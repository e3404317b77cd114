/*
 * Turns SVG path strings from SeekIconPaths into vector icons, one per interval and direction, and
 * keeps each one for reuse.
 */
package app.renlevo.desktop.scenes

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.SeekInterval
import app.renlevo.android.model.SeekIconPaths

/**
 * Builds and caches jump icons from the SVG path data that [SeekIconPaths] provides.
 */
object JumpIcons {
    /** Viewport width and height of every icon path. */
    private const val ICON_SIZE = 960f

    /**
     * Keyed by (interval, forward), so every combination is built once; it is read and written
     * only under synchronized.
     */
    private val iconCache = HashMap<Pair<SeekInterval, Boolean>, ImageVector>()

    fun iconFor(interval: SeekInterval, forward: Boolean): ImageVector? {
        // The path is looked up before taking the lock; when it is null, nothing is cached and the
        // lookup repeats on every call.
        val dPath = SeekIconPaths.getIconPath(interval, forward) ?: return null
        return synchronized(iconCache) {
            iconCache.getOrPut(interval to forward) {
                // Draws the 960-unit viewport at 24dp by default, so the path is scaled by 24/960.
                ImageVector.Builder(
                    name = "jump_${if (forward) "forward" else "back"}_${interval.seconds}",
                    defaultWidth = 24.dp,
                    defaultHeight = 24.dp,
                    viewportWidth = ICON_SIZE,
                    viewportHeight = ICON_SIZE,
                ).addPath(
                    pathData = addPathNodes(dPath),
                    fill = SolidColor(Color.Black),
                ).build()
            }
        }
    }
}
