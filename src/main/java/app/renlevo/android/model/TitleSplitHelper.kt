package app.renlevo.android.model

import kotlin.math.roundToLong

internal object TitleSplitHelper {
    // Scales by 0.88 and rounds to a step of 0.5.
    fun roundToHalf(value: Double): Double {
        // Example: 10 gives 8.8, doubled 17.6, rounded to 18, halved to 9.0.
        return ((value * 0.88 * 2).roundToLong() / 2.0)
    }

    fun parseTitleVersion(title: String, enabled: Boolean): TitleVersionSplit? {
        if (!enabled) return null
        return TitleVersionSplit.split(title)
    }
}
