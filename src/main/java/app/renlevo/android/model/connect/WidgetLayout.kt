package app.renlevo.android.model.connect

object WidgetLayout {
    enum class WidgetStyle { COMPACT_PILL, WIDE_BAR, LANDSCAPE_PILL, DESKTOP_BAR }

    /**
     * With three slots, the middle one takes all the space.
     */
    val defaultWeights: List<Float> = listOf(0f, 1f, 0f)

    /**
     * Whitespace-only input becomes null; "  a " becomes "a".
     */
    fun trimToNull(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

    fun hasContent(value: String?): Boolean = hasText(value)

    /**
     * This is true for any non-null string, including an empty one.
     */
    fun hasText(value: String?): Boolean = value != null

    /**
     * Null means there is no fixed width.
     */
    fun barWidth(style: WidgetStyle, containerWidth: Float): Float? = when (style) {
        WidgetStyle.COMPACT_PILL -> 64f
        WidgetStyle.WIDE_BAR -> 140f
        WidgetStyle.LANDSCAPE_PILL -> null
        // The width is 140 when the container is at least 700 wide, otherwise null.
        WidgetStyle.DESKTOP_BAR -> containerWidth.takeIf { it >= 700f }?.let { 140f }
    }

    fun barHeight(style: WidgetStyle, containerHeight: Float = 0f): Float = when (style) {
        WidgetStyle.COMPACT_PILL, WidgetStyle.WIDE_BAR -> 22f
        // Half the container height, never below 12. Example: 40 gives 20, and 20 gives 12. The
        // default height of 0 gives 12.
        WidgetStyle.LANDSCAPE_PILL -> maxOf(containerHeight / 2f, 12f)
        WidgetStyle.DESKTOP_BAR -> 18f
    }

    /**
     * The scale of a badge on a [style] bar [width] wide: full size where the bar has its fixed
     * width (or its width is not known), a little smaller on a narrower one.
     */
    fun scaleFor(style: WidgetStyle, width: Float = Float.NaN): Float =
        if (width.isNaN() || barWidth(style, width) != null) 1f else 0.85f
}
