package app.renlevo.android.model.connect

/**
 * Builds the mini-player subtitle text.
 *
 * The base text is "Fallback · Subtitle", or just "Fallback" when the subtitle
 * is null, empty or identical to the fallback.
 * When connected, the device name is put in front: "Output Device · Fallback · Subtitle".
 */
object SubtitleFormatter {

    /**
     * Return a formatted subtitle string.
     *
     * @param subtitle   Raw subtitle from the track, nullable.
     * @param connected  Whether a Connect output device is active.
     * @param deviceName The name of the active Connect output device.
     * @param fallback   The existing subtitle fallback, always shown first.
     */
    fun formatSubtitle(
        subtitle: String?,
        connected: Boolean,
        deviceName: String,
        fallback: String,
    ): String {
        // A subtitle equal to the fallback is dropped so it isn't shown twice, e.g. ("Album",
        // fallback "Album") gives "Album".
        val resolved = subtitle.takeUnless { it.isNullOrEmpty() || it == fallback }
        val parts = listOfNotNull(
            fallback,
            resolved,
        )
        return parts.joinToString(" · ").appendSeparated(connected, deviceName)
    }

    private fun String.appendSeparated(connected: Boolean, deviceName: String): String =
        if (connected) {
            // The base is empty only when fallback is empty and no subtitle remains; then the
            // device name stands alone with no separator.
            if (isEmpty()) deviceName else "$deviceName · $this"
        } else {
            this
        }
}
