/*
 * Renders a list of artist credits as bullet-separated names, either in one Row or in a wrapping
 * FlowRow, and turns each credit that has an id into a clickable link when a click handler is
 * given. CreditLineLinks puts every bullet and name directly in one Row. CreditLineFlow groups
 * each bullet with its name so the flow wraps only between credits, and it shows an ellipsis
 * indicator when the credits need more rows than allowed. ArtistLink keeps hover state and the
 * latest text layout, and it uses them to draw an accent underline under every laid-out line while
 * the pointer is over it.
 */
package app.renlevo.desktop

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowOverflow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.ArtistCredit

@Composable
fun CreditLineLinks(
    credits: List<ArtistCredit>,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    onArtistClick: ((String) -> Unit)?,
    separatorColor: Color = DesktopThemeColors.getColors().primary,
    maxLines: Int = 1
) {
    val displayCredits = credits
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A bullet goes before every credit except the first, so credits A, B and C read "A • B •
        // C"; an empty list yields an empty Row.
        displayCredits.forEachIndexed { index, credit ->
            if (index > 0) {
                Text(
                    text = "•",
                    color = separatorColor,
                    maxLines = 1,
                    style = style
                )
            }
            // Copying the id into a local val lets the compiler treat it as non-null inside the
            // click lambda once the null check passes.
            val id = credit.id
            // A credit becomes a link only when it has an id and a handler exists; otherwise its
            // name is drawn as plain, non-clickable text.
            if (id != null && onArtistClick != null) {
                ArtistLink(
                    name = credit.name,
                    style = style,
                    color = color,
                    maxLines = maxLines,
                    onClick = { onArtistClick(id) }
                )
            } else {
                // Here maxLines limits each name on its own, not the Row as a whole.
                Text(
                    text = credit.name,
                    style = style,
                    color = color,
                    maxLines = maxLines,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun CreditLineFlow(
    credits: List<ArtistCredit>,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    onArtistClick: ((String) -> Unit)?,
    separatorColor: Color = DesktopThemeColors.getColors().primary,
    maxLines: Int = 2
) {
    val displayCredits = credits
    // In this composable, maxLines counts flow rows rather than text lines; credits that do not
    // fit in that many rows are replaced by the expand indicator's ellipsis in the separator
    // color.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        maxLines = maxLines,
        overflow = FlowRowOverflow.expandIndicator {
            Text(text = "…", color = separatorColor, maxLines = 1, style = style)
        }
    ) {
        // The bullet and its name share one inner Row, so the flow never moves a bullet to a new
        // line without its name.
        displayCredits.forEachIndexed { index, credit ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                if (index > 0) {
                    Text(
                        text = "•",
                        color = separatorColor,
                        maxLines = 1,
                        style = style
                    )
                }
                val id = credit.id
                if (id != null && onArtistClick != null) {
                    ArtistLink(
                        name = credit.name,
                        style = style,
                        color = color,
                        maxLines = 1,
                        onClick = { onArtistClick(id) }
                    )
                } else {
                    // With softWrap turned off, each name stays on one line and any wrapping
                    // happens only between credits.
                    Text(
                        text = credit.name,
                        style = style,
                        color = color,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

@Composable
fun ArtistLink(
    name: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    handCursor: Boolean = false,
    maxLines: Int = 1,
    onClick: () -> Unit
) {
    // The interaction source is remembered so hover tracking survives recomposition, and the
    // collected hover state triggers a redraw when it changes.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // The layout result is filled by onTextLayout and read at draw time; until the first layout it
    // is null, and no underline is drawn.
    var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    val accent = DesktopThemeColors.getColors().accent

    // The hand cursor is shown only when handCursor is true; by default the link keeps the normal
    // pointer.
    Text(
        text = name,
        style = style,
        color = color,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier
            .hoverable(interactionSource = interactionSource)
            .let { if (handCursor) it.pointerHoverIcon(PointerIcon.Hand) else it }
            .onPress(onClick)
            .drawBehind {
                // Underline every laid-out line of the text while hovered
                if (isHovered) {
                    textLayoutResult?.let { result ->
                        val strokeWidth = 1.dp.toPx()
                        for (i in 0 until result.lineCount) {
                            // Each line's underline sits 2dp below its baseline and spans only
                            // that line's left and right edges. For example, at density 1 a
                            // baseline at 14px gives an underline at y = 16px.
                            val y = result.getLineBaseline(i) + 2.dp.toPx()
                            drawLine(
                                accent,
                                Offset(result.getLineLeft(i), y),
                                Offset(result.getLineRight(i), y),
                                strokeWidth
                            )
                        }
                    }
                }
            },
        onTextLayout = { textLayoutResult = it }
    )
}
