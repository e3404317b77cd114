package app.renlevo.android.model

/**
 * State flags of the player, kept as plain functions so the rules can be
 * tested without rendering.
 */
object PlaybackFlags {

    /** 1 when active, 0.4 otherwise. */
    fun alphaFor(active: Boolean): Float = if (active) 1f else 0.4f

    /** True when on and the text is not null or blank. */
    fun showsTextWhenOn(on: Boolean, text: String?): Boolean =
        on && !text.isNullOrBlank()

    /** Same rule as [showsTextWhenOn], kept as a separate question. */
    fun isOn(on: Boolean, text: String?): Boolean =
        on && !text.isNullOrBlank()
}
