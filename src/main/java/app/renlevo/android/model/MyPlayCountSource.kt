/*
 * Lists the play count sources with their wire strings. fromWire maps null or unknown strings to
 * LASTFM.
 */
package app.renlevo.android.model

enum class MyPlayCountSource(val wire: String) {
    LASTFM("lastfm"),
    NAVIDROME("navidrome");

    companion object {
        val default = LASTFM
        val wireNames = entries.map { it.wire }
        fun fromWire(value: String?): MyPlayCountSource {
            return entries.firstOrNull { it.wire == value } ?: default
        }
    }
}
