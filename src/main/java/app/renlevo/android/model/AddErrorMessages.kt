/*
 * Builds an add-failure message, naming the targets only when there are any, e.g. "Couldn't add to
 * A, B: msg".
 */
package app.renlevo.android.model

object AddErrorMessages {
    fun formatAddFailure(availableNames: List<String>, message: String): String {
        return if (availableNames.isEmpty()) {
            message
        } else {
            "Couldn't add to ${availableNames.joinToString(", ")}: $message"
        }
    }
}
