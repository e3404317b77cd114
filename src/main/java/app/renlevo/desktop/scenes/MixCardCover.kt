package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.renlevo.android.api.MixPlaylist
import app.renlevo.android.model.EmojiStripper
import app.renlevo.desktop.AppShapes

private class MixCardCover(
    private val mix: MixPlaylist,
    private val hideCover: Boolean,
    private val transform: ((String) -> String)?,
    private val badgeText: String,
) : @Composable BoxScope.() -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        val coverId = mix.playlist.coverArtId
        // The url is null when the cover is hidden, when there is no cover id, or when no
        // transform is given.
        val url = if (hideCover || coverId == null) null
        else transform?.invoke(coverId)
        if (url != null) {
            drawImageTile(
                loader = rememberArtwork(url),
                size = scaledSecondary(homeSmallSide()),
                shape = AppShapes.tileShape(),
            )
        } else {
            // This fallback uses the same side length as the image, so the card keeps its size
            // without artwork.
            MixCoverContent(
                tag = mix.tag,
                modifier = Modifier.size(scaledSecondary(homeSmallSide())),
                fallbackName = EmojiStripper.strip(mix.playlist.name),
            )
        }
        // The badge comes after the cover, so in the enclosing box it draws on top.
        mix.blend?.let {
            MixBlendBadge(
                blend = it,
                label = badgeText,
                size = scaledSecondary(homeSmallSide()),
            )
        }
    }
}
