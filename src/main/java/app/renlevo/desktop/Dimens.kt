/*
 * Holds the fixed Dp sizes that the desktop layouts read. DimensTokens declares every value,
 * either as a constant property or as a zero-argument function, and Dimens is the singleton
 * subclass callers normally use. Dimens.Spacing is a second subclass object with its own copy of
 * the same values, and Dimens.Cover adds one size found nowhere else in the table. Nothing here is
 * mutable, so the order of reads and the reading thread don't matter. Changing a token moves every
 * screen that reads that name, but not other names that happen to share its number.
 */
package app.renlevo.desktop

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Spacing and size tokens of the desktop design system, on a 4dp grid: tiny 2, xs 4, small 8,
 * medium 12, large 16, xLarge 24, xxLarge 32. Page edges and sections take 24, rows 8.
 * Every name the scenes use reads the same scale, whether through [Dimens], [Dimens.Spacing],
 * [Spacing], [AppSpacing] or [AppDimens]; each token also reads as a call, `Dimens.small()`.
 */
open class DimensTokens {
    /**
     * Functions and properties sit side by side. A function that returns its property, such as
     * bottomInset(), follows that property. A function with its own literal, like this one, must
     * be edited on its own.
     */
    fun actionPadding(): Dp = 8.dp
    /**
     * The JvmName makes the getter's JVM name AlbumArtSize rather than the default
     * getAlbumArtSize; the other capitalized tokens are annotated the same way.
     */
    @get:JvmName("AlbumArtSize")
    val AlbumArtSize: Dp = 160.dp
    @get:JvmName("AlbumCardHeight")
    val AlbumCardHeight: Dp = 220.dp
    fun barCollapsed(): Dp = 72.dp
    fun barExpanded(): Dp = 96.dp
    fun base(): Dp = 8.dp
    val bodyGap: Dp = 8.dp
    val bottom: Dp = 16.dp
    val bottomInset: Dp = 24.dp
    /**
     * A property and a zero-argument function may share a name, because one is read as bottomInset
     * and the other is called as bottomInset(). Both give 24dp, since the function returns the
     * property.
     */
    fun bottomInset(): Dp = bottomInset
    val bottomPadding: Dp = 16.dp
    fun bottomPadding(): Dp = bottomPadding
    fun buttonGap(): Dp = 8.dp
    val buttonHorizontal: Dp = 16.dp
    fun buttonPadding(): Dp = 12.dp
    val buttonPaddingHorizontal: Dp = 16.dp
    fun cardGap(): Dp = 16.dp
    val cardPadding: Dp = 16.dp
    fun cardPadding(): Dp = cardPadding
    val cardWidth: Dp = 160.dp
    val cellSpacing: Dp = 8.dp
    val chipHorizontal: Dp = 12.dp
    val chipPaddingHorizontal: Dp = 12.dp
    val columnGap: Dp = 16.dp
    val columnSpacing: Dp = 16.dp
    val compactSpacing: Dp = 6.dp
    val contentBottom: Dp = 24.dp
    val contentBottomPadding: Dp = 24.dp
    val contentHorizontal: Dp = 24.dp
    fun contentHorizontal(): Dp = contentHorizontal
    val contentPadding: Dp = 24.dp
    fun contentPadding(): Dp = contentPadding
    val contentPaddingBottom: Dp = 24.dp
    val contentPaddingHorizontal: Dp = 24.dp
    val contentPaddingSmall: Dp = 12.dp
    val contentPaddingTop: Dp = 16.dp
    val contentTop: Dp = 16.dp
    @get:JvmName("ControlGap")
    val ControlGap: Dp = 8.dp
    @get:JvmName("ControlPadding")
    val ControlPadding: Dp = 8.dp
    val coverListHorizontal: Dp = 24.dp
    fun d(): Dp = 8.dp
    val edge: Dp = 24.dp
    val edgePadding: Dp = 24.dp
    val extraLarge: Dp = 24.dp
    fun extraLarge(): Dp = extraLarge
    val featuredShelfSpacing: Dp = 24.dp
    val fieldPadding: Dp = 12.dp
    val footerPadding: Dp = 16.dp
    /**
     * Here the JvmName is required. The default getter name for Gap would be getGap, the same as
     * for gap below, and the two would clash on the JVM. Padding, HorizontalPadding, MD and
     * SpacingLg pair with lower-case twins in the same way.
     */
    @get:JvmName("Gap")
    val Gap: Dp = 8.dp
    val gap: Dp = 8.dp
    fun gap(): Dp = gap
    val gapSmall: Dp = 4.dp
    fun gapTop(): Dp = 8.dp
    val gridColumnGap: Dp = 16.dp
    fun gridPadding(): Dp = 24.dp
    val gridRowGap: Dp = 16.dp
    val gridSpacing: Dp = 16.dp
    val gutter: Dp = 24.dp
    val gutterCompact: Dp = 12.dp
    /**
     * At 1dp, this is the smallest value in the table and the only one below 2dp.
     */
    fun hairline(): Dp = 1.dp
    val headerPadding: Dp = 16.dp
    val horizontal: Dp = 16.dp
    fun horizontal(): Dp = horizontal
    val horizontalPadding: Dp = 24.dp
    fun horizontalPadding(): Dp = horizontalPadding
    @get:JvmName("HorizontalPadding")
    val HorizontalPadding: Dp = 24.dp
    val huge: Dp = 32.dp
    val iconGap: Dp = 8.dp
    val iconStandard: Dp = 20.dp
    val indent: Dp = 16.dp
    val inner: Dp = 12.dp
    val innerPadding: Dp = 12.dp
    val innerSpacing: Dp = 8.dp
    val inset: Dp = 16.dp
    fun inset(): Dp = inset
    val itemGap: Dp = 8.dp
    fun itemGap(): Dp = itemGap
    val itemPadding: Dp = 8.dp
    fun itemPadding(): Dp = itemPadding
    val itemSpacing: Dp = 8.dp
    fun itemSpacing(): Dp = itemSpacing
    val l: Dp = 16.dp
    val labelGap: Dp = 4.dp
    val large: Dp = 16.dp
    fun large(): Dp = large
    val lg: Dp = 16.dp
    val lgSpacing: Dp = 16.dp
    val listBottom: Dp = 24.dp
    val listBottomPadding: Dp = 24.dp
    fun listGap(): Dp = 8.dp
    val listSpacing: Dp = 8.dp
    fun listVertical(): Dp = 8.dp
    val m: Dp = 12.dp
    val md: Dp = 12.dp
    @get:JvmName("MD")
    val MD: Dp = 12.dp
    val medium: Dp = 12.dp
    fun medium(): Dp = medium
    val mediumGap: Dp = 8.dp
    val micro: Dp = 2.dp
    val noteIndent: Dp = 24.dp
    /**
     * This is 72dp, the same as barCollapsed(), but the two are defined separately, so changing
     * one leaves the other as it is.
     */
    @get:JvmName("NowPlayingBarHeight")
    val NowPlayingBarHeight: Dp = 72.dp
    val outer: Dp = 24.dp
    @get:JvmName("Padding")
    val Padding: Dp = 16.dp
    val padding: Dp = 16.dp
    fun padding(): Dp = padding
    val paddingLarge: Dp = 24.dp
    val paddingXLarge: Dp = 32.dp
    fun page(): Dp = 24.dp
    val pageBottom: Dp = 24.dp
    fun pageBottom(): Dp = pageBottom
    fun pageHorizontal(): Dp = 24.dp
    val pagePadding: Dp = 24.dp
    fun pageVertical(): Dp = 24.dp
    val panelPadding: Dp = 16.dp
    val panePadding: Dp = 24.dp
    fun primaryButtonPadding(): Dp = 16.dp
    @get:JvmName("RadiusLg")
    val RadiusLg: Dp = 12.dp
    val rowBottomPadding: Dp = 8.dp
    val rowGap: Dp = 8.dp
    fun rowGap(): Dp = rowGap
    val rowHorizontalPadding: Dp = 24.dp
    val rowIndent: Dp = 16.dp
    val rowPadding: Dp = 8.dp
    fun rowPadding(): Dp = rowPadding
    val rowSpacing: Dp = 8.dp
    val rowVertical: Dp = 6.dp
    val screen: Dp = 24.dp
    val screenBottom: Dp = 24.dp
    val screenHorizontal: Dp = 24.dp
    val screenPadding: Dp = 24.dp
    fun screenPadding(): Dp = screenPadding
    val sectionGap: Dp = 24.dp
    val sectionPadding: Dp = 24.dp
    fun sectionPadding(): Dp = sectionPadding
    val sectionSpacing: Dp = 24.dp
    fun sectionTop(): Dp = 24.dp
    val shelfHeaderInset: Dp = 24.dp
    val shelfSectionSpacing: Dp = 24.dp
    val shelfSpacing: Dp = 16.dp
    val shelfSubheaderSpacing: Dp = 4.dp
    val shelfTileSpacing: Dp = 16.dp
    val sm: Dp = 8.dp
    val small: Dp = 8.dp
    fun small(): Dp = small
    val smallGap: Dp = 4.dp
    val smSpacing: Dp = 8.dp
    /**
     * space2 to space5 follow N × 4dp: space3 is 3 × 4 = 12dp and space5 is 5 × 4 = 20dp.
     */
    val space2: Dp = 8.dp
    val space3: Dp = 12.dp
    val space4: Dp = 16.dp
    val space5: Dp = 20.dp
    val spaceLg: Dp = 16.dp
    val spaceMd: Dp = 12.dp
    val spacer: Dp = 8.dp
    val spaceSm: Dp = 8.dp
    val spaceXs: Dp = 4.dp
    val spaceXxl: Dp = 32.dp
    val spacingExtraLarge: Dp = 32.dp
    fun spacingExtraLarge(): Dp = spacingExtraLarge
    val spacingHorizontal: Dp = 16.dp
    val spacingL: Dp = 16.dp
    val spacingLarge: Dp = 16.dp
    fun spacingLarge(): Dp = spacingLarge
    val spacingLg: Dp = 16.dp
    @get:JvmName("SpacingLg")
    val SpacingLg: Dp = 16.dp
    val spacingM: Dp = 12.dp
    val spacingMd: Dp = 12.dp
    val spacingMedium: Dp = 12.dp
    fun spacingMedium(): Dp = spacingMedium
    val spacingS: Dp = 8.dp
    val spacingSm: Dp = 8.dp
    val spacingSmall: Dp = 8.dp
    fun spacingSmall(): Dp = spacingSmall
    fun spacingTight(): Dp = 4.dp
    fun spacingTiny(): Dp = 2.dp
    val spacingVertical: Dp = 12.dp
    val spacingXl: Dp = 24.dp
    val spacingXs: Dp = 4.dp
    val spacingXSmall: Dp = 4.dp
    fun stack(): Dp = 8.dp
    fun standard(): Dp = 12.dp
    val stateVertical: Dp = 32.dp
    val statSpacing: Dp = 8.dp
    val textInset: Dp = 12.dp
    val tight: Dp = 4.dp
    val tightGap: Dp = 4.dp
    val tightSpacing: Dp = 4.dp
    fun tilePadding(): Dp = 12.dp
    val tileSpacing: Dp = 16.dp
    val tiny: Dp = 2.dp
    fun tiny(): Dp = tiny
    val titleGap: Dp = 4.dp
    val top: Dp = 16.dp
    val topPadding: Dp = 16.dp
    fun topPadding(): Dp = topPadding
    @get:JvmName("TrackCardHeight")
    val TrackCardHeight: Dp = 64.dp
    val trailingGap: Dp = 8.dp
    val vertical: Dp = 12.dp
    fun vertical(): Dp = vertical
    val verticalPadding: Dp = 12.dp
    val xl: Dp = 24.dp
    val xLarge: Dp = 24.dp
    val xs: Dp = 4.dp
    /**
     * This is 2dp, half of xs and equal to tiny, micro and xxSmall.
     */
    fun xs05(): Dp = 2.dp
    val xsmall: Dp = 4.dp
    val xSmall: Dp = 4.dp
    val xxLarge: Dp = 32.dp
    val xxSmall: Dp = 2.dp
    fun spacing(): Dp = 12.dp
}

/**
 * Being a singleton, Dimens gives every read the same instance, whose values are set once when the
 * object is first accessed.
 */
object Dimens : DimensTokens() {
    /**
     * This object has its own fields. They equal Dimens' values only because both objects run the
     * same DimensTokens initializers, so an edit there changes both.
     */
    object Spacing : DimensTokens()

    /**
     * Dimens.spacing is the Spacing object, yet Dimens.spacing() still returns 12dp from the
     * function inherited from DimensTokens. Whether the caller writes parentheses decides which
     * one they get.
     */
    val spacing: Spacing = Spacing

    /** Corner radii, the same as [AppShapes]. */
    object Radius : ShapeTokens()

    /**
     * These sizes live outside DimensTokens, so Dimens.Spacing does not have them.
     */
    object Cover {
        val detail: Dp = 200.dp
    }
}
