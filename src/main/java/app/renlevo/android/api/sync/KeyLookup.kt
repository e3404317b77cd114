package app.renlevo.android.api.sync

/**
 * Key-table access the syncer needs: numeric id to name and to the store id.
 */
interface KeyLookup {
    /** Name for [id], or null when unknown. */
    fun lookupName(id: Int): String?

    /** Store id for [id], or null when there is none. */
    fun lookupId(id: Int): Long?
}
