/*
 * Draws a tile overlay whose dots, spacing, borders and font sizes are all scaled from tileSize,
 * which is read as a dp count, with floors for small tiles. The dot order comes from the blend's
 * member list for the query. The visible percentage and the spoken summary both use formatPercent.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.MixBlend

/**
 * Overlay for a scene tile: one initialed dot per blend member, colored by [MixBlend.colorFor],
 * followed by the taste-match percentage. `clearAndSetSemantics` replaces the children's
 * semantics with a single summary description.
 */
@Composable
internal fun MixBlendBadge(mix: MixBlend, query: String, tileSize: Float) {
    // Dots take 22% of the tile with an 18dp floor: a tile of 60 gives 13.2, raised to 18dp, while
    // a tile of 120 gives 26.4dp.
    val dotSize = maxOf(18.dp, (tileSize * 0.22f).dp)
    // Density is used to turn dp sizes into sp, so the text sizes follow the dot and tile sizes.
    val density = LocalDensity.current
    // Row children are drawn in list order, so later members' dots overlap the earlier ones.
    val members = mix.usersFirstMatching(query)
    val summary = "Blend with ${mix.otherUser(query)}, ${mix.formatPercent()} taste match"

    Box(
        modifier = Modifier.fillMaxSize().clearAndSetSemantics { contentDescription = summary },
    ) {
        // Padding is 6% of the tile and the gap before the label is 3%, so a tile of 100 gives 6dp
        // and 3dp.
        Row(
            modifier = Modifier.align(Alignment.BottomStart).padding((tileSize * 0.06f).dp),
            horizontalArrangement = Arrangement.spacedBy((tileSize * 0.03f).dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Negative spacing makes the member dots overlap
            Row(
                horizontalArrangement = Arrangement.spacedBy(-dotSize * 0.30f),
                verticalAlignment = Alignment.Top,
            ) {
                // With the -30% spacing, an 18dp dot starts 12.6dp after the previous one. The
                // border is 7% of the dot but at least 1dp, so an 18dp dot gets a 1.26dp border.
                members.forEach { name ->
                    Box(
                        modifier =
                            Modifier
                                .size(dotSize)
                                .background(Color(MixBlend.colorFor(name)), CircleShape)
                                .border(
                                    maxOf(1.dp, dotSize * 0.07f),
                                    Color.White.copy(alpha = 0.9f),
                                    CircleShape,
                                ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Initials are 42% of the dot, about 7.6 for an 18dp dot, and are kept to
                        // one line.
                        Text(
                            MixBlend.initials(name),
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            fontSize = with(density) { (dotSize * 0.42f).toSp() },
                            maxLines = 1,
                        )
                    }
                }
            }
            // RoundedCornerShape(50) gives a pill shape. The font is 8.5% of the tile with a 10dp
            // floor, so a tile of 100 gives 10 and a tile of 200 gives 17.
            Text(
                mix.formatPercent(),
                modifier =
                    Modifier
                        .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(50))
                        .padding(horizontal = (tileSize * 0.04f).dp, vertical = (tileSize * 0.02f).dp),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = with(density) { maxOf(10.dp, (tileSize * 0.085f).dp).toSp() },
                maxLines = 1,
            )
        }
    }
}
