/*
 * Holds a ListenBrainz mix as an identifier plus a title.
 */
package app.renlevo.android.api.enrich

data class ListenBrainzMix(
    val identifier: String,
    val title: String,
)
