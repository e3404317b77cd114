package app.renlevo.android.api.sync

/** One server row staged for writing, with its serialized payload and digest. */
internal data class StagedRow(
    val id: String,
    val position: Int,
    val library: String,
    val link: String,
    val coverArtId: String,
    val disc: Int,
    val track: Int,
    val payload: String,
    val digest: Long,
)
