/*
 * Scrolls a lazy list to item zero, and runCatching also absorbs cancellation.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyListState

/**
 * リストの先頭項目へアニメーション付きでスクロールする。失敗は無視する。
 */
internal suspend fun scrollToTop(state: LazyListState) {
    runCatching { state.animateScrollToItem(0) }
}
