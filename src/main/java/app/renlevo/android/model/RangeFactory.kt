package app.renlevo.android.model

/**
 * Checks a received stream length against the expected one.
 */
object RangeFactory {

    /**
     * Returns [StreamError.EmptyBody] if nothing was received, [StreamError.Truncated] if
     * fewer bytes than a known expected length arrived, otherwise `null`.
     *
     * @param actualLength the byte count actually received from the server.
     * @param expectedLength the expected content length; `0` or less means unknown.
     */
    fun createRange(actualLength: Long, expectedLength: Long): StreamError? {
        if (actualLength <= 0L) return StreamError.EmptyBody
        // Only a shortfall is reported; extra bytes are not. Example: 900 of 1000 gives
        // Truncated(900, 1000).
        if (expectedLength > 0L && actualLength < expectedLength) {
            return StreamError.Truncated(actualLength, expectedLength)
        }
        return null
    }
}
