package app.renlevo.android.model

/**
 * Detects a leading or trailing space in a password. Only the edges are checked;
 * a space in the middle is left alone.
 */
object PasswordWhitespaceCheck {

    /** True when the password opens or closes on whitespace. */
    fun hasOuterWhitespace(password: String): Boolean =
        password.isNotEmpty() && password.trim() != password

    /** The hint shown for the password, or null when no hint applies. */
    fun whitespaceText(shouldWarn: Boolean, password: String): String? =
        if (!shouldWarn || !hasOuterWhitespace(password)) null
        else "The password starts or ends with a space. That is often a paste, and the server counts it."
}
