/*
 * Records timestamped values for one property and reads them back by linear interpolation.
 * changeOver measures how far the value moved over a window sized from the row's distance to the
 * anchor, and isStale decides when the curve may be dropped. valueAt searches times with
 * indexOfFirst, so it relies on addPoint being given non-decreasing times.
 */
package app.renlevo.android.model

/**
 * 单个属性随时间变化的线性插值曲线。
 */
class InterpolatedCurve(
    /** 锚行索引。*/
    private val anchor: Int,
    /** 每级步长 ms。*/
    private val stepMs: Long,
    /** 曲线创建时刻。*/
    private val startMs: Long,
) {
    private val times = ArrayList<Long>()
    private val values = ArrayList<Float>()
    /**
     * Stays null until some point differs from its predecessor, or the first point is non-zero;
     * isStale then measures from it instead of from startMs.
     */
    private var lastChangeMs: Long? = null

    fun addPoint(ms: Long, value: Float) {
        // 值发生变化（或首点不为 0）时记录时间。
        if (values.isNotEmpty() && value != values.last()) lastChangeMs = ms
        if (values.isEmpty() && value != 0f) lastChangeMs = ms
        times.add(ms)
        values.add(value)
    }

    fun valueAt(nowMs: Long): Float {
        if (times.isEmpty()) return 0f
        if (nowMs < times.first()) return 0f
        if (nowMs == times.first()) return values.first()
        if (nowMs >= times.last()) return values.last()
        val i = times.indexOfFirst { it >= nowMs }
        val t0 = times[i - 1]
        val t1 = times[i]
        // Equal neighbouring times give f = 1 and the later value, avoiding a divide by zero; for
        // points (0, 0) and (100, 10) at nowMs 40, f is 0.4 and the value is 4.
        val f = if (t1 == t0) 1f else (nowMs - t0).toFloat() / (t1 - t0)
        return values[i - 1] + (values[i] - values[i - 1]) * f
    }

    /** 在 [ScrollTimingCalculator.scaledDistance] 给出的时长内曲线值的变化量。 */
    fun changeOver(index: Int, nowMs: Long): Float {
        val duration = ScrollTimingCalculator.scaledDistance(index, anchor, stepMs)
        if (duration <= 0L || times.isEmpty()) return 0f
        return valueAt(nowMs) - valueAt(nowMs - duration)
    }

    /** 曲线是否失效：最后一次变化后超过 8 × 步长 + 16ms；从未变化时创建超过 400ms。*/
    fun isStale(nowMs: Long): Boolean {
        // 创建超过 2.5s 一律失效
        if (nowMs - startMs > 2500) return true
        val lastChange = lastChangeMs
        if (lastChange != null) {
            // With stepMs 22 the settle window is 8 × 22 + 16 = 192 ms after the last change.
            val settle = 8 * stepMs + 16L
            return nowMs - lastChange > settle
        }
        return nowMs - startMs > 400
    }

    companion object
}
