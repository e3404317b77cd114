/*
 * Holds fixed line segments and marker points with coordinates in the 0 to 1 range, where the
 * marker heights depend on compact mode.
 */
package app.renlevo.android.model

object LineLayouts {

    data class Line(val x1: Float, val y1: Float, val x2: Float, val y2: Float)

    val bottomLine = Line(0.08f, 0.86f, 0.92f, 0.86f)
    val middleLine = Line(0.08f, 0.72f, 0.24f, 0.72f)

    val lines = listOf(
        Line(0.16f, 0.44f, 0.26f, 0.54f),
        Line(0.20f, 0.61f, 0.28f, 0.61f)
    )

    /**
     * Returns three points mirrored about x 0.50: the middle one uses cY and the outer two use sY,
     * and both values are smaller in compact mode.
     */
    fun getMarkerPoints(compact: Boolean): List<Pair<Float, Float>> {
        val cY = if (compact) 0.06f else 0.40f
        val sY = if (compact) 0.17999999f else 0.28f
        return listOf(
            0.39f to sY,
            0.50f to cY,
            0.61f to sY
        )
    }
}
