/*
 * Holds one fresh-find suggestion: its kind, title, artist, origin and optional seed.
 */
package app.renlevo.android.model

data class FreshFindCandidate(
    val kind: FreshFindKind = FreshFindKind.TRACK,
    val title: String,
    val artist: String,
    val origin: FreshFindOrigin,
    val seed: String? = null,
)
