/*
 * Maps loop modes to MPRIS LoopStatus strings; fromDBusValue returns null for unknown text.
 */
package app.renlevo.desktop.system

/** MPRIS `LoopStatus` values. */
enum class MprisLoopMode(val dbusValue: String) {
    NONE("None"),
    TRACK("Track"),
    PLAYLIST("Playlist"),
    ;

    companion object {
        fun fromDBusValue(value: String): MprisLoopMode? = entries.find { it.dbusValue == value }
    }
}
