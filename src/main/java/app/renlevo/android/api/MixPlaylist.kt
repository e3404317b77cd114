/*
 * Pairs a playlist with its decoded mix record; the button spec, button title and blend default to
 * values derived from the playlist comment.
 */
package app.renlevo.android.api

import app.renlevo.android.model.CommentText
import app.renlevo.android.model.MixBlend
import app.renlevo.android.model.MixButtonParser
import app.renlevo.android.model.MixButtonSpec
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.ScheduleHelper
import app.renlevo.android.model.StyledItem
import java.util.Locale

data class MixPlaylist(
    val playlist: Playlist,
    val mix: CommentText,
    val button: MixButtonSpec = MixButtonParser.specOrDefault(playlist.comment, mix),
    val buttonTitle: String = playlist.name,
    val blend: MixBlend? = MixBlend.parse(playlist.comment),
) : StyledItem {

    override val tag get() = mix

    override val label get() = playlist.id

    fun resolveText(
        active: String,
        ui: ScheduleHelper.UiStrings,
        blendText: (String) -> String,
        locale: Locale = Locale.getDefault(),
    ): String? {
        // A present blend wins: its locale-formatted percentage goes through blendText, and the
        // mix record is not consulted.
        val b = blend ?: return ScheduleHelper.pickTitle(mix, active, ui)
        return blendText(b.formatPercent(locale))
    }
}
