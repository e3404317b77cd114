/*
 * Holds a batch's id, title, optional cover art id and track count.
 */
package app.renlevo.desktop.data

data class QueuedBatch(
    val id: String,
    val title: String,
    val coverArtId: String?,
    val trackCount: Int,
)
