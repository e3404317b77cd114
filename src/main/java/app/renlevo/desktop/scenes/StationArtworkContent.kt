package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SettingsInputAntenna
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.layout.ContentScale
import app.renlevo.android.model.GeometryUtils
import app.renlevo.android.model.RadioStation
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.LocalTransparentBackground
import app.renlevo.desktop.ReportFittedArtworkAspect

/** Artwork image, fallback antenna icon, and the play-button corner chip. */
class StationArtworkContent(
    private val station: RadioStation,
    private val colors: DesktopColors,
    private val transform: ((String) -> String)?,
) {
    /**
     * Box children draw in call order, so the play chip, emitted last, sits above the image or
     * icon.
     */
    @Composable
    fun invoke(boxScope: BoxScope) {
        // Use the station's own artwork, falling back to the
        // SettingsInputAntenna glyph when the image has not loaded.
        val artUrl = station.coverArtId?.let { transform?.invoke(it) }
        val img = rememberArtwork(artUrl)
        // Both branches share one content description, so the spoken label does not depend on
        // whether the artwork loaded.
        if (img != null) {
            // With a transparent background, report the artwork's aspect
            // ratio; otherwise clear it.
            val transparent = LocalTransparentBackground.current
            ReportFittedArtworkAspect(
                if (transparent) GeometryUtils.safeRatio(
                    img.width,
                    img.height,
                ) else null,
            )
            // Show the whole image with a transparent background, otherwise
            // crop it to fill the box.
            Image(
                bitmap = img,
                contentDescription = "Play radio station ${station.name}",
                modifier = Modifier.fillMaxSize(),
                contentScale = if (transparent) ContentScale.Fit else ContentScale.Crop,
            )
        } else {
            // The glyph is 24% of the cover side taken as dp: a side of 200 gives a 48 dp icon.
            androidx.compose.material3.Icon(
                imageVector = Icons.Filled.SettingsInputAntenna,
                contentDescription = "Play radio station ${station.name}",
                tint = colors.accentSolid,
                modifier = with(boxScope) { Modifier.align(Alignment.Center) }
                    .size((homeCoverSide(BaseCoverSide).value * 0.24f).dp),
            )
        }
        // Play button chip at the bottom-right corner.
        Box(
            modifier = with(boxScope) { Modifier.align(Alignment.BottomEnd) }.padding(6.dp)
                .size(26.dp)
                .clip(CircleShape)
                .background(colors.accentSolid),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.PlayArrow, null, tint = colors.onAccent, modifier = Modifier.size(14.dp)) }
    }
}
