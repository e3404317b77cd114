/*
 * Places the progress thumb on its track and picks the padding around it. The thumb is centred on
 * the fractional position, then clamped so it never leaves the track.
 */
package app.renlevo.android.model

/**
 * Layout geometry for the progress bar.
 */
object ProgressOffsetCalculator {
    fun computeOffset(position: Double, trackWidth: Float, thumbWidth: Float): Float {

        // Guard: non-finite measurements yield no offset.
        if (!position.isFinite() || !trackWidth.isFinite() || !thumbWidth.isFinite()) return 0.0f


        if (trackWidth <= 0.0f || thumbWidth <= 0.0f) return 0.0f


        if (thumbWidth >= trackWidth) return 0.0f


        val facePosition = (position.coerceIn(0.0, 1.0) * trackWidth).toFloat()
        val offset = facePosition - thumbWidth / 2.0f
        val maxOffset = trackWidth - thumbWidth

        // Example: position 0.5, track 200, thumb 20 gives face 100 and offset 90, inside 0..180;
        // position 0 gives -10, clamped to 0.
        return offset.coerceIn(0.0f, maxOffset)
    }

    fun selectPadding(hasRemoveButton: Boolean): Float {
        if (hasRemoveButton) {
            return REMOVE_SLOT_PADDING
        }
        return BASE_HALO_MARGIN
    }


    private const val BASE_HALO_MARGIN = 4.0f

    private const val REMOVE_SLOT_PADDING = 8.0f
}
