package app.renlevo.android.api.peer

/** A discovered Send-To peer. */
data class SendToPeer(
    val id: String,
    val name: String,
    val kind: String,
    val host: String,
    val port: Int,
)
