/*
 * Maps each shuffle mode to an icon, a label and a content description. Only SMART gets the custom
 * vector, which is built once on first use from a scaled group plus a second, unscaled path.
 */
package app.renlevo.desktop.scenes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.graphics.vector.group
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.ShuffleMode

internal object SmartShuffleIcons {

    fun iconFor(mode: ShuffleMode): ImageVector =
        if (mode == ShuffleMode.SMART) smartShuffleIcon else Icons.Filled.Shuffle

    /**
     * The when has no else branch, so adding a ShuffleMode value stops compilation here until the
     * new value gets a label.
     */
    fun label(mode: ShuffleMode): String = when (mode) {
        ShuffleMode.OFF -> "Shuffle, off"
        ShuffleMode.SHUFFLE -> "Shuffle, on"
        ShuffleMode.SMART -> "Smart Shuffle"
    }

    fun contentDescription(mode: ShuffleMode): String =
        if (mode == ShuffleMode.SMART) "Smart Shuffle" else "Shuffle"

    val smartShuffleIcon: ImageVector by lazy {
        ImageVector.Builder(
            name = "smart_shuffle",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            // Scaling by 0.8 about pivot (0,24) shrinks toward the bottom-left: the corner (24,0)
            // maps to (19.2,4.8), which leaves the top-right free for the second path.
            group(name = "shuffle", pivotX = 0f, pivotY = 24f, scaleX = 0.8f, scaleY = 0.8f) {
                addPath(
                    pathData = addPathNodes("M10.59,9.17L5.41,4 4,5.41l5.17,5.17 1.42,-1.41zM14.5,4l2.04,2.04L4,18.59 5.41,20 17.96,7.46 20,9.5L20,4h-5.5zM14.83,13.41l-1.41,1.41 3.13,3.13L14.5,20L20,20v-5.5l-2.04,2.04 -3.13,-3.13z"),
                    fill = SolidColor(Color.Black),
                )
            }
            // Because this path sits outside the group, it keeps full viewport coordinates.
            addPath(
                pathData = addPathNodes("M20,0.5L21,3 23.5,4 21,5 20,7.5 19,5 16.5,4 19,3z"),
                fill = SolidColor(Color.Black),
            )
        }.build()
    }
}
