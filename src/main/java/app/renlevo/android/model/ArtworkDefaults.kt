/*
 * Shared constant lists of artwork widths, scales and gradient stop positions.
 */
package app.renlevo.android.model

object ArtworkDefaults {
    val widths = listOf(460, 620, 530)
    val scales = listOf(0.95f, 0.78f, 0.88f)
    val gradientStops = listOf(0.42f, 0f, 0.58f, 1f)
}
