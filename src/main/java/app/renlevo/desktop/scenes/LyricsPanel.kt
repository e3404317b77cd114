package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.android.model.LyricsFontSize
import app.renlevo.android.model.HighlightMode
import app.renlevo.android.model.LyricsAnnotationMode
import app.renlevo.android.model.RubySegmenter
import app.renlevo.android.model.LyricLine
import app.renlevo.android.model.Lyrics
import app.renlevo.android.model.ScrollSpeed
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.onPress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The gap before the first lyric line and between lines. */
val lineSpacing: Dp = 10.dp

/** Index of the last of [starts] at or before [positionMs]; -1 before the first. */
fun findLastIndexAtOrBefore(starts: List<Long>, positionMs: Long): Int = starts.indexOfLast { it <= positionMs }

/** Whether line [index] is being sung at [positionMs]: it has started and the next has not. */
fun isLyricLineActive(lines: List<LyricLine>, index: Int, positionMs: Long): Boolean {
    val line = lines.getOrNull(index) ?: return false
    val next = lines.getOrNull(index + 1)?.startMs ?: Long.MAX_VALUE
    return (line.startMs ?: 0L) <= positionMs && positionMs < next && line.text.isNotBlank()
}

/**
 * The lyrics side panel: synced lyrics follow the playing position (the sung line is lit and
 * scrolled to, [speed] paced) and a press on a line seeks to it; plain lyrics are a still text.
 */
@Composable
fun LyricsPanel(
    lyrics: Lyrics?,
    positionSource: () -> Long,
    onSeek: (Long) -> Unit,
    speed: ScrollSpeed,
    mode: HighlightMode,
    annotation: LyricsAnnotationMode = LyricsAnnotationMode.OFF,
    textSize: LyricsFontSize = LyricsFontSize.DEFAULT,
) {
    val colors = AppTheme.colors
    if (lyrics == null || !lyrics.hasText) {
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text(if (lyrics == null) "Loading lyrics…" else "No lyrics for this track", color = colors.textSecondary, style = AppTypography.body)
        }
        return
    }
    val lines = lyrics.lines
    val listState = rememberLazyListState()
    val index = remember(lyrics) { mutableIntStateOf(-1) }
    val overlap = remember(lyrics) { mutableStateOf(emptySet<Int>()) }
    val position = remember(lyrics) { mutableLongStateOf(0L) }
    val scrolled = remember(lyrics) { mutableStateOf(false) }
    // Furigana: kuromoji's readings over the kanji of Japanese lines.
    val segments by produceState(emptyMap<Int, List<RubySegmenter.Segment>>(), lyrics, annotation) {
        if (annotation == LyricsAnnotationMode.FURIGANA) value = withContext(Dispatchers.Default) { with(LyricSegmentsLoader(lyrics)) { runSuspend() } }
    }
    if (lyrics.synced) {
        val starts = remember(lyrics) { lines.map { it.startMs ?: 0L } }
        LaunchedEffect(lyrics) { LyricsHighlighter(true, mode, positionSource, starts, lyrics, index, overlap, position).run() }
        LaunchedEffect(lyrics, index.intValue) { LyricsAutoScroll(index.intValue, lyrics, listState, scrolled, speed).run() }
    }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp), state = listState) {
        item(content = LyricsPanelComposables.spacerItemContent)
        itemsIndexed(lines) { i, line ->
            val lit = lyrics.synced && (i == index.intValue || i in overlap.value)
            val ruby = segments[i]
            if (ruby != null) DesktopFuriganaLine(
                line.text, ruby, null, line.startMs, lines.getOrNull(i + 1)?.startMs, lit, position.longValue, mode,
                AppTypography.body.copy(fontSize = highlightFontSize(true, 1f, textSize).sp, fontWeight = if (lit) FontWeight.Bold else FontWeight.Normal),
                colors.accent, if (lyrics.synced) colors.textSecondary else colors.textPrimary,
                Modifier.fillMaxWidth().padding(vertical = lineSpacing / 2)
                    .then(if (lyrics.synced && line.startMs != null) Modifier.onPress { onSeek(line.startMs!!) } else Modifier),
            ) else Text(
                line.text,
                Modifier.fillMaxWidth().padding(vertical = lineSpacing / 2)
                    .then(if (lyrics.synced && line.startMs != null) Modifier.onPress { onSeek(line.startMs!!) } else Modifier),
                color = when {
                    !lyrics.synced -> colors.textPrimary
                    lit -> colors.accent
                    else -> colors.textSecondary
                },
                style = AppTypography.body.copy(fontSize = highlightFontSize(true, 1f, textSize).sp, fontWeight = if (lit) FontWeight.Bold else FontWeight.Normal),
            )
        }
        item(content = LyricsPanelComposables.spacerItemContent)
    }
}
