package app.renlevo.android.api

/**
 * Item kinds, each with the query-parameter name [key] used for it.
 */
enum class StarKind(val key: String) {
    /**
     * Each key is sent as the request's parameter name, so changing one changes the request.
     */
    SONG("id"),
    ALBUM("albumId"),
    ARTIST("artistId"),
}
