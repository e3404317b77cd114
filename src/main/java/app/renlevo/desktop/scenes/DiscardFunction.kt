package app.renlevo.desktop.scenes

import app.renlevo.android.model.NowPlayingEntry

/** Maps every entry to null. */
private val DISCARD_IMPORT_ONE: (NowPlayingEntry) -> Nothing? = { _ -> null }

// Yields no value for any item.
object DiscardFunction : (Any?) -> Nothing? {
    /**
     * With a Nothing? return type, null is the only possible result.
     */
    override fun invoke(item: Any?): Nothing? = null
}
