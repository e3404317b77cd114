/*
 * Draws a backdrop that crossfades between artworks keyed by a source id, keeping its state in a
 * remembered PageSwitcher that wraps a CoverLayerStack. On each sourceId change an effect asks the
 * stack to update the cover with a synchronously loaded value and passes the returned kind to
 * transition. If the stack then targets the new id but its current cover still differs, the effect
 * loads with the suspending loader and refreshes. Leaving layers are drawn under one shared alpha,
 * then the remaining pages with their own fades.
 */
package app.renlevo.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import app.renlevo.android.model.CoverLayerStack

@Composable
fun <V> CrossfadingBackdropArtwork(
    sourceId: String?,
    loader: (String) -> V,
    suspendLoader: suspend (String) -> V,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable ((V) -> Unit)
) {
    // These wrappers let the running effect read the latest callbacks and flag without restarting
    // when only they change.
    val currentLoader by rememberUpdatedState(loader)
    val currentSuspendLoader by rememberUpdatedState(suspendLoader)
    val currentEnabled by rememberUpdatedState(enabled)

    // Built once per composition, with the initial id loaded synchronously so the first frame has
    // a value; later sourceId values never rebuild it.
    val pageSwitcher = remember {
        PageSwitcher(
            model = CoverLayerStack(
                initialCoverId = sourceId,
                cached = sourceId?.let { loader(it) }
            )
        )
    }
    // Animations started by transition use this composition-wide scope, so a sourceId change that
    // restarts the effect does not cancel a running fade.
    val coroutineScope = rememberCoroutineScope()

    // 以当前ID作为key，ID变化时重新执行
    LaunchedEffect(key1 = sourceId) {
        pageSwitcher.transition(
            scope = coroutineScope,
            kind = pageSwitcher.model.updateCover(
                coverId = sourceId,
                value = sourceId?.let { currentLoader(it) },
                instant = currentEnabled
            )
        )

        // 目标封面已切换但当前封面尚未更新时，异步加载后刷新
        if (sourceId != null && pageSwitcher.model.coverId == sourceId && pageSwitcher.model.currentCoverId != sourceId) {
            // The effect suspends here, so a newer sourceId cancels it and this refresh is
            // skipped.
            val temp = currentSuspendLoader(sourceId)
            pageSwitcher.transition(
                scope = coroutineScope,
                kind = pageSwitcher.model.refreshCover(
                    coverId = sourceId,
                    value = temp,
                    instant = currentEnabled
                )
            )
        }
    }

    Box(modifier = modifier.clipToBounds()) {
        // 正在淡出的旧页
        pageSwitcher.leaving.forEach { coverLayer ->
            key("out", coverLayer.id) {
                // Leaving layers are emitted first so pages draw over them; the "out" key keeps
                // them apart from a page with the same id.
                Box(modifier = Modifier
                    .fillMaxSize()
                    // 在graphicsLayer中读取透明度
                    .graphicsLayer { alpha = pageSwitcher.alpha.value }
                ) {
                    content(coverLayer.value)
                }
            }
        }

        // 其他页面（正在淡入的或静态的）
        pageSwitcher.pages.forEach { coverLayer ->
            key(coverLayer.id) {
                // A page with no fade entry is drawn fully opaque.
                val fadeState = pageSwitcher.fadeAnimations[coverLayer.id]
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = fadeState?.value ?: 1f }
                ) {
                    content(coverLayer.value)
                }
            }
        }
    }
}
