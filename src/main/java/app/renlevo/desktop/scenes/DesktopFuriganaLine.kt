/*
 * Renders one lyric line as furigana, with each segment stacked as its reading above its base text
 * and the segments wrapping in a flowing row. When progress is shown, per-segment values computed
 * from the cue, line bounds, highlight mode and current tick scale each segment's highlight alpha.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

import app.renlevo.android.model.HighlightMode
import app.renlevo.android.model.LyricCueLine
import app.renlevo.android.model.LyricRole
import app.renlevo.android.model.RubySegmenter

@Composable
fun DesktopFuriganaLine(
    text: String,
    segments: List<RubySegmenter.Segment>,
    cue: LyricCueLine?,
    lineStart: Long?,
    lineEnd: Long?,
    showProgress: Boolean,
    progressTime: Long,
    highlightMode: HighlightMode,
    style: TextStyle,
    highlightColor: Color,
    plainColor: Color,
    modifier: Modifier = Modifier,
    center: Boolean = false,
    lyricRole: LyricRole? = LyricRole.LEAD,
    rubyTextScale: Float = 0.5f,
) {
    // The split is cached per segments list, so it reruns only when the segments change, not on
    // every progress tick.
    val splitSegments = remember(segments) {
        RubySegmenter.Segment.splitUnreadSegments(segments)
    }
    // Recomputed on each recomposition so highlighting follows progressTime; skipped entirely when
    // progress is off.
    val wordProgress = if (showProgress) {
        RubySegmenter.Segment.computeWordProgress(
            segments = splitSegments,
            lineText = text,
            cue = cue,
            lineStart = lineStart,
            lineEnd = lineEnd,
            mode = highlightMode,
            tick = progressTime,
        )
    } else {
        null
    }
    // With a 24sp line and the default 0.5 scale, readings come out as 12sp semibold.
    val rubyStyle =
        style.copy(
            fontSize = style.fontSize * rubyTextScale,
            fontWeight = FontWeight.SemiBold,
        )
    // An explicit center overrides the role: OTHER aligns to the end, TOGETHER centers, and LEAD
    // or a null role starts left.
    val horizontalArrangement =
        when {
            center -> Arrangement.Center
            lyricRole == LyricRole.OTHER -> Arrangement.End
            lyricRole == LyricRole.TOGETHER -> Arrangement.Center
            else -> Arrangement.Start
        }

    // Screen readers get the whole line text once instead of every reading and base fragment.
    FlowRow(
        modifier = modifier.clearAndSetSemantics { contentDescription = text },
        horizontalArrangement = horizontalArrangement,
    ) {
        splitSegments.forEachIndexed { index, segment ->
            val segmentColor =
                when {
                    // No progress means plain color; progress without computed values means full
                    // highlight; otherwise the segment's value scales the highlight's own alpha.
                    !showProgress -> plainColor
                    wordProgress == null -> highlightColor
                    else ->
                        highlightColor.copy(
                            alpha =
                                highlightColor.alpha * RubySegmenter.Segment.toAlphaScale(wordProgress[index])
                        )
                }

            // Reading above in the smaller ruby style, base text below in the line style.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // A missing reading becomes a space so the ruby row keeps its height and base
                // texts stay level.
                Text(
                    text = segment.reading ?: " ",
                    color = segmentColor,
                    softWrap = false,
                    maxLines = 1,
                    style = rubyStyle,
                )
                Text(
                    text = segment.text,
                    color = segmentColor,
                    softWrap = false,
                    maxLines = 1,
                    style = style,
                )
            }
        }
    }
}
