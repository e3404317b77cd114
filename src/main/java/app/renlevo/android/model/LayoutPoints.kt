/*
 * Holds a constant ratio and a fixed list of seven x-y coordinate pairs.
 */
package app.renlevo.android.model

object LayoutPoints {
    val ratio: Float
        get() = 0.48000002f

    val points: List<Pair<Float, Float>> = listOf(
        230f to 512f,
        350f to 512f,
        350f to 360f,
        674f to 664f,
        674f to 360f,
        674f to 512f,
        794f to 512f,
    )
}
