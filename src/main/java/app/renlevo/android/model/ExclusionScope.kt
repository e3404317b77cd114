/*
 * Lists the four scopes that an ExclusionRule's id can refer to.
 */
package app.renlevo.android.model

enum class ExclusionScope { TRACK, ALBUM, ARTIST, GENRE }
