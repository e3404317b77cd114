/*
 * Draws a mix card's square artwork at homeSmallSide(BaseCoverSide). It shows the transformed
 * cover image when one loads, and otherwise a generated MixCover titled with the playlist name
 * minus its leading emoji. A blend badge is added after the artwork only when the mix has a blend,
 * so inside a Box it draws on top.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import app.renlevo.android.api.MixPlaylist
import app.renlevo.android.model.EmojiStripper
import app.renlevo.desktop.AppShapes

internal class MixCardCover(
    private val mix: MixPlaylist,
    private val hideCover: Boolean,
    private val transform: ((String) -> String)?,
    private val badgeText: String,
) {
    @Composable
    fun invoke(scope: BoxScope) {
        val side = homeSmallSide(BaseCoverSide)
        val coverId = mix.playlist.coverArtId
        // There is no URL when the cover is hidden, the playlist has no cover id, or transform is
        // null. Each of these cases, like an artwork that fails to load, falls through to
        // MixCover.
        val url = if (hideCover || coverId == null) null
        else transform?.invoke(coverId)
        val art = url?.let { rememberArtwork(it) }
        if (art != null) {
            Image(art, null, Modifier.size(side).clip(AppShapes.tileShape()), contentScale = ContentScale.Crop)
        } else {
            MixCover(
                comment = mix.tag,
                modifier = Modifier.size(side),
                title = EmojiStripper.stripLeadingEmoji(mix.playlist.name),
            )
        }
        mix.blend?.let {
            MixBlendBadge(
                mix = it,
                query = badgeText,
                tileSize = side.value,
            )
        }
    }
}
