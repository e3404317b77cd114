package app.renlevo.desktop.scenes

import app.renlevo.android.model.DurationPresets

/** Function reference to [DurationPresets.formatTime] bound to [presets]. */
class SecondsLabelRef(private val presets: DurationPresets) : (Int) -> String {
    fun format(seconds: Int): String = presets.formatTime(seconds)

    /**
     * Calling the instance is the same as calling format with the bound presets.
     */
    override fun invoke(seconds: Int): String = format(seconds)
}
