package app.renlevo.desktop.scenes

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.Dimens

/**
 * 布局宽度计算：扣除两侧边距与固定占用后，判断剩余宽度是否容纳歌词列。
 */
object LayoutMetrics {
    /** 歌词列最小可用宽度。 */
    private val LyricsColMinWidth: Dp = 200.dp

    /** 计算可用宽度时扣除的固定占用宽度。 */
    private val LeadingReservedWidth: Dp = 84.dp
    /**
     * The fixed deduction is 136dp plus two HorizontalPadding, so the lyrics column needs 336dp
     * plus two paddings.
     */
    private val TrailingReservedWidth: Dp = 52.dp

    /** 给定总宽度，返回扣除两侧边距与固定占用后的可用宽度。 */
    fun availableWidth(width: Dp): Dp =
        width - Dimens.HorizontalPadding - LeadingReservedWidth - Dimens.HorizontalPadding - TrailingReservedWidth

    /** 可用宽度是否容纳歌词列最小宽度？ */
    fun fitsLyricsCol(width: Dp): Boolean = availableWidth(width) >= LyricsColMinWidth

    /** The same measure for a settings row: wide enough for its text beside its artwork and switch. */
    fun fitsMinWidth(width: Dp): Boolean = fitsLyricsCol(width)

    val instance: LayoutMetrics get() = this
}
