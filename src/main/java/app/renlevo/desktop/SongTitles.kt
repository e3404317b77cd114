/*
 * Builds AnnotatedString titles whose version part is styled apart from the main name. A
 * composition-local switch, on by default, decides whether splitting happens. Song titles go
 * through TitleSplitHelper and one muted span. Album titles go through AlbumTitleDrawing, which
 * can carry both a dimmed version and a subtle suffix with its own metadata style. Both paths
 * share the same muted look for the version part.
 */
package app.renlevo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import app.renlevo.android.model.AlbumTitleDrawing
import app.renlevo.android.model.TitleSplitHelper

/**
 * Whether titles split off their version part and render it muted.
 * Defaults to enabled.
 */
val LocalTitleEnabled: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/**
 * Album title with its version parts styled; [LocalTitleEnabled] is only
 * consulted when [applyUserPreference] is set.
 */
@Composable
fun albumNameTitle(
    title: String,
    color: Color,
    fontSize: TextUnit,
    applyUserPreference: Boolean = true,
): AnnotatedString =
    buildSongTitle(
        AlbumTitleDrawing.fromTitle(title, subtle = applyUserPreference && LocalTitleEnabled.current),
        color,
        fontSize,
    )

/**
 * Song title with its version suffix dimmed and shrunk when
 * [LocalTitleEnabled] is on.
 */

@Composable
fun songTitle(
    title: String,
    color: Color,
    fontSize: TextUnit,
): AnnotatedString = buildTitle(title, LocalTitleEnabled.current, color, fontSize)

/**
 * Takes enabled as a parameter, so it can be called outside composition. When the helper returns
 * null, the result is the plain title with no spans.
 */
fun buildTitle(
    title: String,
    enabled: Boolean,
    color: Color,
    fontSize: TextUnit,
): AnnotatedString {
    val split = TitleSplitHelper.parseTitleVersion(title, enabled) ?: return AnnotatedString(title)
    return buildAnnotatedString {
        append(split.name)
        // Dimmer + smaller is one combined span.
        withStyle(titleSpanStyle(color, fontSize)) { append(split.version) }
    }
}

fun titleSpanStyle(
    color: Color,
    fontSize: TextUnit,
) = SpanStyle(
    color = if (color == Color.Unspecified) color else color.copy(alpha = color.alpha * 0.55f),
    fontSize =
        when {
            // Sp sizes pass through TitleSplitHelper.roundToHalf. Em sizes shrink to 88%, so 1em
            // becomes 0.88em. Any other unit leaves the size unspecified, and the span inherits
            // it.
            fontSize.isSp -> TitleSplitHelper.roundToHalf(fontSize.value.toDouble()).sp
            fontSize.isEm -> (fontSize.value * 0.88).em
            else -> TextUnit.Unspecified
        },
)

fun buildSongTitle(
    title: AlbumTitleDrawing,
    color: Color,
    fontSize: TextUnit,
    metadataFontSize: TextUnit = TextUnit.Unspecified,
    metadataColor: Color = Color.Unspecified,
): AnnotatedString {
    // With neither version part present, the plain name is returned without spans.
    if (title.dimmedVersion == null && title.subtleVersion == null) return AnnotatedString(title.name)
    return buildAnnotatedString {
        append(title.name)
        title.dimmedVersion?.let { withStyle(titleSpanStyle(color, fontSize)) { append(it) } }
        title.subtleVersion?.let {
            withStyle(SpanStyle(color = metadataColor, fontSize = metadataFontSize)) {
                // The subtle version gets a leading space and the metadata size and color. Both
                // default to unspecified, so it inherits the surrounding text style unless the
                // caller sets them.
                append(" $it")
            }
        }
    }
}
