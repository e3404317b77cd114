/*
 * Sums and filters lists of InterpolatedCurve: totalChange adds each curve's changeOver for one
 * row at one time, and withoutStale drops curves whose isStale reports true at that time.
 */
package app.renlevo.android.model

/**
 * 对一组 [InterpolatedCurve] 的汇总操作。
 */
object CurveSet {
    /** 所有曲线在该行上的变化量之和。 */
    fun totalChange(curves: List<InterpolatedCurve>, index: Int, nowMs: Long): Float {
        var total = 0f
        for (c in curves) total += c.changeOver(index, nowMs)
        return total
    }

    /** 过滤掉已失效的曲线（[InterpolatedCurve.isStale] 为 true）。 */
    fun withoutStale(curves: List<InterpolatedCurve>, nowMs: Long): List<InterpolatedCurve> =
        curves.filterNot { it.isStale(nowMs) }
}
