package app.renlevo.android.model

/**
 * The result of building the "because you listened to" shelf: the [shelf]
 * to show, or the [hiddenReason] why it is hidden.
 */
data class BecauseYouListenedOutcome<C : Any>(
    val shelf: BecauseYouListenedShelf<C>?,
    val hiddenReason: HiddenReason?,
)
