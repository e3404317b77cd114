package app.renlevo.android.model

/** The account a session started under: the session is current while that account stays signed in. */
class AccountSession(private val accountProvider: () -> String?) {
    private val account = accountProvider()

    fun isCurrent(): Boolean = accountProvider() == account
}
