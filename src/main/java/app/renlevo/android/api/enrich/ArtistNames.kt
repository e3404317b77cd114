/*
 * Pairs one primary artist name with its list of alternative names.
 */
package app.renlevo.android.api.enrich

data class ArtistNames(val primary: String, val aliases: List<String>)
