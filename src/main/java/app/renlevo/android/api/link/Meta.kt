package app.renlevo.android.api.link

/** The peer at the other end of a link, as its handshake named it. */
data class Meta(
    val id: String,
    val name: String,
    val kind: String,
)
