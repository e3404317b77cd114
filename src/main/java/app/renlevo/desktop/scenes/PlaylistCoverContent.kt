/*
 * Draws a playlist's cover inside a Box the caller supplies: either the artwork or a fallback
 * icon, then optional corner badges. The function extends BoxScope because every child places
 * itself with align, while the caller decides the Box's size and shape. The cover id reaches the
 * artwork lookup only after it has gone through the optional transform. The badges are composed
 * after the artwork, so Box stacks them on top of it.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.NoteRecordParser
import app.renlevo.android.model.Playlist
import app.renlevo.desktop.DesktopColors

class PlaylistCoverContent(
    private val playlist: Playlist,
    private val contentDescription: String,
    private val colors: DesktopColors,
    private val pinned: Boolean,
    private val transform: ((String) -> String)?
) {
    @Composable
    fun BoxScope.drawPlaylistCover() {
        // coverId is null when the playlist has no coverArtId or when no transform is given. The
        // raw id is never passed on untransformed.
        val coverId = playlist.coverArtId?.let { id -> transform?.invoke(id) }
        val image = rememberArtwork(coverId)
        // A null image, whether from a null coverId or a lookup that yields nothing, falls back to
        // the centred 34dp icon.
        if (image != null) {
            Image(
                image,
                contentDescription = contentDescription,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // Only the Image branch uses contentDescription. The fallback icon has none.
            Icon(
                Icons.AutoMirrored.Filled.QueueMusic,
                contentDescription = null,
                tint = colors.textTertiary,
                modifier = Modifier.align(Alignment.Center).size(34.dp),
            )
        }
        // Mix indicator in the top-left corner.
        if (NoteRecordParser.hasRecord(playlist.comment)) {
            // An 18dp translucent black circle, inset 6dp at top-start. It shows only when
            // hasRecord is true for the playlist comment.
            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp)
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.GraphicEq, contentDescription = "RenleVo mix",
                    tint = Color.White, modifier = Modifier.size(11.dp),
                )
            }
        }
        // The pin badge sits in the opposite corner (top-end) from the mix badge, so both can show
        // at once without overlapping. Being 20dp, it is slightly larger than the mix badge and
        // uses the theme accent colours.
        if (pinned) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(colors.accentSolid),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.PushPin,
                    contentDescription = "Pinned",
                    tint = colors.onAccent,
                    modifier = Modifier.size(10.dp),
                )
            }
        }
    }
}
