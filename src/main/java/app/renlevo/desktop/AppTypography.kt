/*
 * Text styles for the desktop UI, offered under many alias names as properties and functions that
 * all come from one builder, style. The styles differ only in size, weight, font family and digit
 * style. AppTypography and its nested Typography both extend TypographyTokens. typography, T,
 * styles and appType all point at that nested object, whose styles equal AppTypography's own in
 * value but are separate instances.
 */
package app.renlevo.desktop

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Text styles of the desktop design system, in [InterFontFamily]: caption 11sp, label 12sp
 * medium, body 13sp, title 17sp semibold, heading 20sp, headline 22sp bold. The styles carry no
 * color, so each Text's color (or the theme's content color) applies. Numbers in counts and
 * times use tabular figures. Every style also reads as a call, `AppTypography.body()`.
 */
open class TypographyTokens {
    /**
     * Builds every style: Inter unless mono picks the platform monospace family, a line height of
     * 1.35 times the size, and the OpenType tnum feature when numeric is set. For example,
     * style(13, Medium) gives 13sp text on 17.55sp lines, and style(22, Bold) gives 29.7sp lines.
     * It is protected, so only subclasses such as AppTypography's objects build styles.
     */
    protected fun style(
        size: Int,
        weight: FontWeight,
        mono: Boolean = false,
        numeric: Boolean = false,
    ): TextStyle = TextStyle(
        fontFamily = if (mono) FontFamily.Monospace else InterFontFamily,
        fontSize = size.sp,
        fontWeight = weight,
        lineHeight = (size * 1.35f).sp,
        fontFeatureSettings = if (numeric) "tnum" else null,
    )

    /**
     * Properties are built once, when the object is created. A function that returns a property
     * hands back that same instance.
     */
    val action: TextStyle = style(13, FontWeight.Medium)
    fun action(): TextStyle = action
    val actionLabel: TextStyle = style(13, FontWeight.Medium)
    val badge: TextStyle = style(10, FontWeight.SemiBold)
    val base: TextStyle = style(13, FontWeight.Normal)
    fun base(): TextStyle = base
    val baseStyle: TextStyle = style(13, FontWeight.Normal)
    fun baseStyle(): TextStyle = baseStyle
    val body: TextStyle = style(13, FontWeight.Normal)
    fun body(): TextStyle = body
    /**
     * Body and body would both compile to getBody on the JVM, so JvmName renames this getter. The
     * two hold equal styles.
     */
    @get:JvmName("Body")
    val Body: TextStyle = style(13, FontWeight.Normal)
    @get:JvmName("BodyBold")
    val BodyBold: TextStyle = style(13, FontWeight.SemiBold)
    val bodyLarge: TextStyle = style(15, FontWeight.Normal)
    val bodyMd: TextStyle = style(13, FontWeight.Normal)
    val bodyMedium: TextStyle = style(13, FontWeight.Normal)
    fun bodyMedium(): TextStyle = bodyMedium
    val bodyS: TextStyle = style(12, FontWeight.Normal)
    val bodySmall: TextStyle = style(12, FontWeight.Normal)
    fun bodySmall(): TextStyle = bodySmall
    val bodyStyle: TextStyle = style(13, FontWeight.Normal)
    fun bodyStyle(): TextStyle = bodyStyle
    val bodyText: TextStyle = style(13, FontWeight.Normal)
    val button: TextStyle = style(13, FontWeight.SemiBold)
    fun button(): TextStyle = button
    /**
     * Functions that call style directly, like this one, build a new TextStyle on every call. That
     * style is equal in value to a property of the same size and weight.
     */
    fun buttonLabel(): TextStyle = style(13, FontWeight.SemiBold)
    fun buttonStyle(): TextStyle = style(13, FontWeight.SemiBold)
    val caption: TextStyle = style(11, FontWeight.Normal)
    fun caption(): TextStyle = caption
    /**
     * The same getter clash as Body, here with caption.
     */
    @get:JvmName("Caption")
    val Caption: TextStyle = style(11, FontWeight.Normal)
    @get:JvmName("CaptionBold")
    val CaptionBold: TextStyle = style(11, FontWeight.SemiBold)
    /**
     * Built exactly like Caption. Because the styles carry no color, any muted look has to come
     * from the caller's text color.
     */
    @get:JvmName("CaptionMuted")
    val CaptionMuted: TextStyle = style(11, FontWeight.Normal)
    val captionStyle: TextStyle = style(11, FontWeight.Normal)
    fun captionStyle(): TextStyle = captionStyle
    val captionSubtitle: TextStyle = style(11, FontWeight.Normal)
    val captionTitle: TextStyle = style(12, FontWeight.Medium)
    val cardSubtitle: TextStyle = style(12, FontWeight.Normal)
    val cardTitle: TextStyle = style(14, FontWeight.SemiBold)
    fun cardTitle(): TextStyle = cardTitle
    val chipLabel: TextStyle = style(12, FontWeight.Medium)
    /**
     * Monospace at 12sp. path, below, uses the same family at 11sp.
     */
    val code: TextStyle = style(12, FontWeight.Normal, mono = true)
    fun code(): TextStyle = code
    /**
     * Tabular digits give every numeral the same width, so a count going from 9 to 10 does not
     * shift the text around it.
     */
    val countStyle: TextStyle = style(11, FontWeight.Normal, numeric = true)
    /**
     * The largest style, at 30sp bold. h1 at 28sp and several 14sp and 15sp styles also fall
     * outside the scale in the class comment.
     */
    fun display(): TextStyle = style(30, FontWeight.Bold)
    fun emptyBody(): TextStyle = style(13, FontWeight.Normal)
    val emptyState: TextStyle = style(13, FontWeight.Normal)
    fun emptyStyle(): TextStyle = style(13, FontWeight.Normal)
    fun emptyTitleStyle(): TextStyle = style(17, FontWeight.SemiBold)
    fun eyebrow(): TextStyle = style(11, FontWeight.SemiBold)
    fun field(): TextStyle = style(13, FontWeight.Normal)
    fun footer(): TextStyle = style(11, FontWeight.Normal)
    fun h(): TextStyle = style(20, FontWeight.Bold)
    val h1: TextStyle = style(28, FontWeight.Bold)
    val header: TextStyle = style(20, FontWeight.SemiBold)
    val heading: TextStyle = style(20, FontWeight.SemiBold)
    fun heading(): TextStyle = heading
    val headingStyle: TextStyle = style(20, FontWeight.SemiBold)
    val headline: TextStyle = style(22, FontWeight.Bold)
    fun headline(): TextStyle = headline
    fun headlineStyle(): TextStyle = style(22, FontWeight.Bold)
    val hint: TextStyle = style(11, FontWeight.Normal)
    val hintText: TextStyle = style(11, FontWeight.Normal)
    val horizontalShelfTitle: TextStyle = style(20, FontWeight.Bold)
    val label: TextStyle = style(12, FontWeight.Medium)
    fun label(): TextStyle = label
    val labelLarge: TextStyle = style(13, FontWeight.Medium)
    fun labelLarge(): TextStyle = labelLarge
    val labelMedium: TextStyle = style(12, FontWeight.Medium)
    val labelNumeric: TextStyle = style(12, FontWeight.Medium, numeric = true)
    val labelSmall: TextStyle = style(11, FontWeight.Medium)
    fun labelSmall(): TextStyle = labelSmall
    val labelStyle: TextStyle = style(12, FontWeight.Medium)
    fun labelStyle(): TextStyle = labelStyle
    fun linkStyle(): TextStyle = style(13, FontWeight.Medium)
    /**
     * 22sp like headline, but semibold rather than bold.
     */
    fun lyricLineStyle(): TextStyle = style(22, FontWeight.SemiBold)
    val messageTitle: TextStyle = style(15, FontWeight.SemiBold)
    val path: TextStyle = style(11, FontWeight.Normal, mono = true)
    /**
     * The only light-weight style, at 28sp.
     */
    val placeholderGlyph: TextStyle = style(28, FontWeight.Light)
    fun primaryTextStyle(): TextStyle = style(13, FontWeight.Normal)
    val rowLabel: TextStyle = style(13, FontWeight.Normal)
    fun rowLabel(): TextStyle = rowLabel
    val rowTitle: TextStyle = style(13, FontWeight.Medium)
    fun rowTitle(): TextStyle = rowTitle
    val secondary: TextStyle = style(12, FontWeight.Normal)
    fun secondaryTextStyle(): TextStyle = style(12, FontWeight.Normal)
    fun sectionHeader(): TextStyle = style(17, FontWeight.SemiBold)
    val sectionHeading: TextStyle = style(17, FontWeight.SemiBold)
    val sectionTitle: TextStyle = style(17, FontWeight.SemiBold)
    fun sectionTitle(): TextStyle = sectionTitle
    fun sheetTitleStyle(): TextStyle = style(17, FontWeight.SemiBold)
    val small: TextStyle = style(11, FontWeight.Normal)
    fun smallLabel(): TextStyle = style(11, FontWeight.Medium)
    val statusLabel: TextStyle = style(11, FontWeight.Medium)
    val subtitle: TextStyle = style(15, FontWeight.Normal)
    fun subtitle(): TextStyle = subtitle
    val subtitleStyle: TextStyle = style(15, FontWeight.Normal)
    fun subtitleStyle(): TextStyle = subtitleStyle
    val tabLabel: TextStyle = style(12, FontWeight.Medium)
    val tableText: TextStyle = style(12, FontWeight.Normal)
    fun textStyle(): TextStyle = style(13, FontWeight.Normal)
    val timeLabel: TextStyle = style(11, FontWeight.Normal, numeric = true)
    val title: TextStyle = style(17, FontWeight.SemiBold)
    fun title(): TextStyle = title
    val titleBar: TextStyle = style(13, FontWeight.Medium)
    val titleLarge: TextStyle = style(22, FontWeight.Bold)
    fun titleLarge(): TextStyle = titleLarge
    val titleMedium: TextStyle = style(15, FontWeight.SemiBold)
    fun titleMedium(): TextStyle = titleMedium
    val titleSmall: TextStyle = style(13, FontWeight.SemiBold)
    fun titleSmall(): TextStyle = titleSmall
    val titleStyle: TextStyle = style(17, FontWeight.SemiBold)
    fun titleStyle(): TextStyle = titleStyle
    val tooltipStyle: TextStyle = style(11, FontWeight.Normal)
    val trackTitle: TextStyle = style(13, FontWeight.Medium)
    /**
     * value and valueStyle both add tabular digits to body-sized text, for numbers that sit in
     * 13sp rows.
     */
    fun value(): TextStyle = style(13, FontWeight.Normal, numeric = true)
    fun valueStyle(): TextStyle = style(13, FontWeight.Normal, numeric = true)
}

/**
 * The object callers normally use, so AppTypography.body reads a style directly. Its nested
 * Typography object repeats every token.
 */
object AppTypography : TypographyTokens() {
    object Typography : TypographyTokens()

    val typography: Typography = Typography
    /**
     * JvmName fixes this getter's JVM name. T, typography, styles and appType all return the same
     * Typography object.
     */
    @get:JvmName("T")
    val T: Typography = Typography
    val styles: Typography = Typography
    val appType: Typography = Typography
}
