/*
 * Turns scroll speed, row distance and layout sizes into step lengths, delays and pixel offsets
 * without keeping state. offsetFor negates a distance clamped at zero, so it never returns a
 * positive value: height 900 and row 60 give -270.
 */
package app.renlevo.android.model

import kotlin.math.roundToInt

/**
 * 歌词滚动的时间与偏移计算，纯函数无状态。
 */
object ScrollTimingCalculator {
    /** 各滚动速度档位对应的每级步长（ms）；INSTANT 为 null。 */
    fun durationOf(speed: app.renlevo.android.model.ScrollSpeed): Long? = when (speed) {
        // INSTANT has no step length, so callers must handle null.
        app.renlevo.android.model.ScrollSpeed.SMOOTH -> 40L
        app.renlevo.android.model.ScrollSpeed.FAST -> 22L
        app.renlevo.android.model.ScrollSpeed.INSTANT -> null
    }

    /**
     * 行差（from - to，限制在 0..8）× 每级步长 ms。
     */
    fun scaledDistance(from: Int, to: Int, beatMs: Long): Long {
        // A target ahead of the source (from < to) gives 0 and gaps beyond 8 rows are capped; from
        // 5, to 2 with beatMs 22 gives 3 × 22 = 66 ms.
        val delta = (from - to).coerceIn(0, 8)
        return delta * beatMs
    }

    /**
     * 两个行 ID 是否相邻（新 ID 比旧 ID 大 1–2）；任一为负时为 false。
     */
    fun isNearby(previousID: Int, newID: Int): Boolean {
        // Only forward moves of one or two count: 4 to 6 is nearby, while 4 to 7 or 4 to 4 is not.
        if (previousID < 0 || newID < 0) return false
        val d = newID - previousID
        return d in 1..2
    }

    /**
     * 让行中心落在锚线（滚动区高度 × anchor）上所需的偏移，取非正值。
     */
    fun offsetFor(scrollHeight: Int, rowHeight: Int, anchor: Float = 0.33333334f): Int =
        -((scrollHeight * anchor) - (rowHeight / 2f)).roundToInt().coerceAtLeast(0)

    /**
     * 行中心相对锚线的位置：`y + tx / 2 - recipeCount × anchor`，四舍五入。
     */
    fun centerOffset(y: Int, tx: Int, recipeCount: Int, anchor: Float = 0.33333334f): Int =
        ((y + tx / 2f) - recipeCount * anchor).roundToInt()
}
