package app.renlevo.android.model

/**
 * 逐字 cue 的偏移计算：把 beatMap 对各 cue 时长的修正量累加到索引差上。
 */
object CueOffsetCalculator {

    /**
     * 返回 `fromIndex - toIndex` 加上所有 cue 修正后时长与原始时长之差的总和。
     *
     * @param originBeats 各 cue 的原始时长
     * @param beatMap 修正后的时长；缺失的 cue 用 originBeats 兜底
     */
    fun sumAdjustedDelta(
        fromIndex: Int,
        toIndex: Int,
        originBeats: Map<Int, Int>,
        beatMap: Map<Int, Int>,
    ): Float {
        var adjustedBeatDelta = 0
        for ((idx, beats) in originBeats) {
            // Only indices present in originBeats count, and extra beatMap keys are ignored. For
            // example, origin {0:4} with map {0:6} adds 2.
            adjustedBeatDelta += (beatMap[idx] ?: beats) - beats
        }
        // For example, from 5, to 3 and an adjusted delta of 2 give 4f.
        return (fromIndex - toIndex + adjustedBeatDelta).toFloat()
    }
}
