/*
 * Renders a list of artist credits for album headers and album tiles. AlbumHeaderCreditFlow wraps
 * the credits over as many rows as needed, with bullets between them and an optional count at the
 * end. AlbumTileCreditLine builds two single-line versions: one with a link for each name, and one
 * with a plain joined string. Each version ends with the same count text, and
 * AlbumCreditMeasurePolicy places only one of the two. Presses on a linked name send that credit's
 * id to onArtistClick, while presses on the count, or anywhere on the plain row, call
 * onCountClick.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.ArtistCredit
import app.renlevo.android.model.joinArtistCredits
import app.renlevo.desktop.ArtistLink
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.CreditLineLinks
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.onPress

@Composable
fun AlbumHeaderCreditFlow(
    artists: List<ArtistCredit>,
    count: Int?,
    onArtistClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = DesktopColors.current
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall),
        verticalArrangement = Arrangement.spacedBy(Dimens.spacingSmall),
    ) {
        artists.forEachIndexed { index, credit ->
            if (index > 0) {
                Text(
                    text = "•",
                    color = colors.textTertiary,
                    maxLines = 1,
                    style = AppTypography.caption,
                )
            }
            // Copying the id into a local val lets the null check smart-cast it, so the click
            // lambda captures a non-null String.
            val id = credit.id
            if (id != null) {
                ArtistLink(
                    name = credit.name,
                    style = AppTypography.caption,
                    color = colors.textSecondary,
                    maxLines = 1,
                ) { onArtistClick(id) }
            } else {
                // A credit without an id cannot be clicked and is cut off with an ellipsis inside
                // its single line.
                Text(
                    text = credit.name,
                    color = colors.textSecondary,
                    style = AppTypography.caption,
                    softWrap = false,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // A null count leaves out the trailing text, but a zero still shows as "· 0".
        count?.let {
            Text(
                text = "· $it",
                color = colors.textTertiary,
                maxLines = 1,
                style = AppTypography.caption,
            )
        }
    }
}

@Composable
fun AlbumTileCreditLine(
    artists: List<ArtistCredit>,
    count: Int?,
    style: TextStyle,
    color: Color,
    onArtistClick: (String) -> Unit,
    onCountClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Built once so both candidate rows show the same count text; it is null when count is null.
    val countContent: (@Composable () -> Unit)? =
        count?.let {
            {
                Text(
                    text = "· $it",
                    modifier = Modifier.onPress(onClick = onCountClick),
                    color = color,
                    maxLines = 1,
                    style = style,
                )
            }
        }
    // This slot is measured with unbounded width, so it is kept only when its full natural width
    // fits.
    val names =
        @Composable {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CreditLineLinks(
                    credits = artists,
                    style = style,
                    color = color,
                    onArtistClick = onArtistClick,
                )
                countContent?.invoke()
            }
        }
    // In the fallback slot the whole row sends presses to onCountClick, so the names cannot be
    // clicked one by one here.
    val plain =
        @Composable {
            Row(
                modifier = Modifier.onPress(onClick = onCountClick),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = joinArtistCredits(artists),
                    modifier = Modifier.weight(1f, fill = false),
                    color = color,
                    style = style,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
                countContent?.invoke()
            }
        }
    val measurePolicy = remember { AlbumCreditMeasurePolicy }
    // The order matters because the policy reads index 0 as the linked names and index 1 as the
    // plain text.
    Layout(
        contents = listOf(names, plain),
        modifier = modifier,
        measurePolicy = measurePolicy,
    )
}
