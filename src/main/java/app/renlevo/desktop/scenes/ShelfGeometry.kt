package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import kotlin.ranges.coerceAtLeast

/**
 * Where a horizontal shelf sits along its row, read from the lazy list's layout info.
 */
data class ShelfGeometry(
    /** Pixels of the row scrolled off the start. Never negative. */
    val offset: Float,
    /** Width of the viewport. */
    val visibleWidth: Float,
    /** Estimated span of the whole row, padding and spacing included, taking every item as the first visible one's size. */
    val contentWidth: Float,
) {
    companion object {
        fun fromLayout(info: LazyListLayoutInfo): ShelfGeometry {
            // No visible items: nothing to measure.
            val item = info.visibleItemsInfo.firstOrNull() ?: return ShelfGeometry(0f, 0f, 0f)
            val region = info.viewportEndOffset - info.viewportStartOffset
            val spacing = info.mainAxisItemSpacing.toFloat()
            // Example: first visible item at index 3, size 100, spacing 10, offset -20 gives
            // 3*110+20 = 350 px scrolled. Start padding can make the result negative, so it is
            // clamped to 0.
            val stride = item.size + spacing
            return ShelfGeometry(
                offset = (item.index * stride - item.offset).coerceAtLeast(0f),
                visibleWidth = region.toFloat(),
                contentWidth = info.beforeContentPadding + info.afterContentPadding +
                    info.totalItemsCount * item.size + (info.totalItemsCount - 1).coerceAtLeast(0) * spacing,
            )
        }
    }
}
