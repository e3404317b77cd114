package app.renlevo.android.model

/**
 * Decision engine for switching the signed-in account on an already-paired
 * server to a different user.
 *
 * The gates, in order:
 *  1. You must already be paired ([PairingError.NOT_PAIRED]).
 *  2. The new username must be non-blank ([PairingError.MISSING_USERNAME]).
 *  3. You can never switch to the account you are already signed in as
 *     ([PairingError.SAME_ACCOUNT]).
 *  4. The current account must have a password and be saved
 *     ([PairingError.CURRENT_NOT_SAVED]).
 *  5. The new account must pass the injected login check; its failure is
 *     returned unchanged.
 *  6. The validated new account must be saved
 *     ([PairingError.NO_STORED_PASSWORD]).
 *
 * Only once all six pass is the switch callback invoked.
 *
 * Every side effect is injected as a function, and every gate reports a
 * typed [PairingError].
 */
object ServerAccountSwitcher {

    /** Why a switch was refused. */
    enum class PairingError(val message: String) {
        NOT_PAIRED("No server is paired on this device yet."),
        MISSING_USERNAME("Enter a username."),
        MISSING_PASSWORD("Please enter a password."),
        INVALID_URL("The server URL is not valid. Please enter a URL starting with http:// or https://."),
        SAME_ACCOUNT("You are already signed in as this user."),
        CURRENT_NOT_SAVED("The account you are signed in with could not be saved first, so there would be no way back to it."),
        NO_STORED_PASSWORD("No stored password for this server. Re-pair once and save it again."),
    }

    /** Carries a [PairingError] back through a callback [Result] failure. */
    class PairingException(val error: PairingError) : Exception(error.message)

    /** The same server, under a different signed-in account. */
    fun withCredentials(config: ServerConfig, username: String, password: String) =
        config.copy(username = username, password = password)

    /**
     * Runs the full switch state machine.
     *
     * @param isSaved whether the given config is saved; a thrown error counts as not saved
     * @param login validates the candidate config and returns the verified one
     * @param onSwitched called once, only when the switch succeeds
     */
    suspend fun switchAccount(
        current: ServerConfig?,
        newUsername: String,
        newPassword: String,
        isSaved: suspend (ServerConfig) -> Boolean,
        login: suspend (ServerConfig) -> Result<ServerConfig>,
        onSwitched: suspend () -> Unit = {},
    ): Result<ServerConfig> {
        if (current == null)
            return failureResult(PairingError.NOT_PAIRED)

        // The trimmed name is used for both the same-account check and the new config. The
        // password is passed through untrimmed.
        val username = newUsername.trim()
        if (username.isEmpty())
            return failureResult(PairingError.MISSING_USERNAME)

        // This is an exact, case-sensitive match, so "Alice" and "alice" count as different
        // accounts.
        if (username == current.username)
            return failureResult(PairingError.SAME_ACCOUNT)

        // An empty password fails this gate without calling isSaved.
        val currentSaved = current.password.isNotEmpty() &&
            runCatching { isSaved(current) }.getOrDefault(false)
        if (!currentSaved)
            return failureResult(PairingError.CURRENT_NOT_SAVED)

        // Everything except username and password is copied from the current config.
        val candidate = withCredentials(current, username, newPassword)

        // The new account is validated before anything else happens.
        val validated = login(candidate).getOrElse { return Result.failure(it) }

        // This checks the config returned by login, not the candidate, so any change login makes
        // to it must also be saved.
        val storedOk = runCatching { isSaved(validated) }.getOrDefault(false)
        if (!storedOk)
            return failureResult(PairingError.NO_STORED_PASSWORD)

        // This is reached only after both save checks pass. Login failures return earlier
        // unchanged, so not every failure is a PairingException.
        onSwitched()
        return Result.success(validated)
    }

    /**
     * Wraps the error so callers can read the typed PairingError from the failure's exception.
     */
    private fun failureResult(error: PairingError): Result<ServerConfig> =
        Result.failure(PairingException(error))
}
