package app.renlevo.android.model

/** Returns a boolean flag value unchanged. */
object FlagIdentity {
    /**
     * Usable as a function reference, FlagIdentity::identity.
     */
    fun identity(value: Boolean): Boolean = value
}
