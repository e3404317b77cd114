package app.renlevo.android.model

/**
 * Account/epoch pair recorded for a pairing.
 */
data class PairedSession(
    /** The account this pairing belongs to, if known. */
    val account: String?,
    /** The pairing epoch. */
    val epoch: Int,
)

/** The token that [SessionTokenIssuer] issues, under the name its callers give it. */
typealias SessionToken = PairedSession
