package app.renlevo.desktop

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide state of what is now playing; null when nothing is shown.
 */
object NowPlaying {
    data class Content(
        val title: String,
        val subtitle: String?,
        val coverArtId: String?,
    )

    private val mutableState = MutableStateFlow<Content?>(null)
    val state: StateFlow<Content?> = mutableState

    fun show(title: String, subtitle: String?, coverArtId: String?) {
        // StateFlow skips equal values, so showing identical content again does not notify
        // collectors.
        mutableState.value = Content(title, subtitle, coverArtId)
    }

    fun clear() {
        mutableState.value = null
    }
}
