/*
 * Gives display names for sources. identity returns its argument unchanged.
 */
package app.renlevo.android.model

object PlayCountSourceLabels {
    fun label(source: MyPlayCountSource): String =
        when (source) {
            MyPlayCountSource.LASTFM -> "Last.fm"
            MyPlayCountSource.NAVIDROME -> "Navidrome"
        }

    fun identity(value: Boolean): Boolean = value
}
