package app.renlevo.android.model

/**
 * One info row. [label] identifies the row; [value] is the right-hand text. [prose] marks
 * comment rows (full width, no two-column). [role] names the credit group for
 * [TrackInfoLabel.CREDIT] rows.
 */
data class TrackInfoRow(
    val label: TrackInfoLabel,
    val value: String,
    val prose: Boolean = false,
    val role: String? = null,
)
