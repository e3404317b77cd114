package app.renlevo.android.model

/**
 * Timer input validation logic.
 */
object TimerInputValidator {
    /**
     * True when [input] is non-empty and exactly one of [hour], [minute] and [second]
     * is positive, with that value at most 50.
     */
    fun isSingleShortValue(input: String, hour: Int, minute: Int, second: Int): Boolean {
        if (input.isEmpty()) {
            return false
        }

        // Only keep positive components
        val nonZero = listOf(hour, minute, second).filter { it > 0 }

        return nonZero.size == 1 && nonZero[0] <= 50
    }
}
