package app.renlevo.android.model

import java.util.concurrent.atomic.AtomicInteger

/**
 * Guards async requests against a session change. A token captures the
 * signed-in account and the session generation. A result may be applied only
 * when the token is still CURRENT — same generation AND same account.
 */
class SessionTokenIssuer(
    private val accountProvider: () -> String? = AccountObserver.accountSource(),
) {
    /**
     * Atomic, so a token issued on one thread sees a bump made on another.
     */
    private val generation = AtomicInteger(0)

    /** Issues a token carrying the signed-in account and the CURRENT generation. */
    fun issueToken(): PairedSession =
        PairedSession(account = accountProvider(), epoch = generation.get())

    /** True when [token] has the current generation and the current account. */
    fun isValid(token: PairedSession): Boolean =
        token.epoch == generation.get() && token.account == accountProvider()

    /** Bumps the generation, so tokens issued before no longer validate. */
    fun invalidate() {
        // An account change already fails validation without a bump. This call also catches a
        // re-sign-in to the same account.
        generation.incrementAndGet()
    }

    companion object {
        /** Process-wide issuer. */
        val default = SessionTokenIssuer()
    }
}
