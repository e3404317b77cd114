/*
 * Wraps app content in a Material 3 theme built from a DesktopColors palette, and declares the
 * composition locals that screens read for display settings. RenleVoDesktopTheme picks a palette,
 * applies an optional accent and transparent canvas, maps it onto a Material color scheme, and
 * provides it through LocalColors inside ScaledContent. The other locals only declare defaults
 * here, so a screen sees those defaults unless an ancestor provides a value. systemPrefersDark
 * starts SystemTheme before reading its live dark flag.
 */
package app.renlevo.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

import app.renlevo.android.model.DetailLevel
import app.renlevo.android.model.DisplayText
import app.renlevo.android.model.VisibilityMode
import app.renlevo.desktop.system.ScaledContent
import app.renlevo.desktop.system.SystemTheme

/**
 * With no RenleVoDesktopTheme above a reader, this local yields the light palette.
 */
val LocalColors: ProvidableCompositionLocal<DesktopColors> =
    staticCompositionLocalOf { DesktopColors.light() }

/**
 * A null default means no content color override is set.
 */
private val LocalContentColor: ProvidableCompositionLocal<Color?> = staticCompositionLocalOf { null }

val LocalTransparentBackground: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * Loads the Inter faces by resource path, one file per weight from Normal to Bold.
 */
val InterFontFamily: FontFamily = FontFamily(
    Font("fonts/Inter-Regular.ttf", FontWeight.Normal),
    Font("fonts/Inter-Medium.ttf", FontWeight.Medium),
    Font("fonts/Inter-SemiBold.ttf", FontWeight.SemiBold),
    Font("fonts/Inter-Bold.ttf", FontWeight.Bold),
)

/**
 * Like most locals here it is static, so a new provided value recomposes the whole subtree under
 * the provider, not only the readers.
 */
val LocalShowLabels: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

val LocalOnNavigate: ProvidableCompositionLocal<((String) -> Unit)?> =
    staticCompositionLocalOf { null }

val LocalUseShortTitles: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

val LocalIsCompact: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

val LocalShowArtwork: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

val LocalSummaryStyle: ProvidableCompositionLocal<DetailLevel> =
    staticCompositionLocalOf { DetailLevel.CONCISE }

val LocalSourceSort: ProvidableCompositionLocal<VisibilityMode> =
    staticCompositionLocalOf { VisibilityMode.defaultValue }

/** Whether an album title's version is dimmed (Settings' `dimTitleVersion`, on by default). */
val localTitleEnabled: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

val LocalAnimate: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

val LocalShowHints: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

val LocalDense: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** Whether grids widen their tiles for the adaptive density setting. */
val LocalAdaptiveDensity: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * This and LocalColorsProvider use compositionLocalOf, so a change recomposes only the composables
 * that read them.
 */
val LocalArtworkLook: ProvidableCompositionLocal<ArtworkLookState> =
    compositionLocalOf { ArtworkLookState() }

val LocalColorsProvider: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** Whether the shared code runs in the desktop window (NowPlayingCompactMetaAction.kt imports it). */
val LocalDesktopFlag: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/**
 * Reads LocalTransparentBackground from the caller's composition, so that local must be provided
 * outside this call to take effect.
 */
@Composable
fun RenleVoDesktopTheme(
    dark: Boolean = true,
    accentHex: String? = null,
    content: @Composable () -> Unit,
) {
    // The accent from accentHex is applied before the canvas is cleared, so the transparent copy
    // keeps the accent.
    val colors = (if (dark) DesktopColors.light() else DesktopColors.dark())
        .withAccentHex(accentHex)
        // With a transparent background requested, only the canvas color is cleared.
        .let { if (LocalTransparentBackground.current) it.copy(canvas = Color.Transparent) else it }
    // Short aliases keep the two scheme builders below readable.
    val a = colors.accentSolid
    val c = colors.chrome
    val p = colors.textPrimary
    val s = colors.textSecondary
    val canvas = colors.canvas
    // Both branches pass the same roles: chrome fills every surface and container slot, so
    // Material components get one flat surface color. The dark flag only picks the builder, and
    // with it the defaults for any role not set here.
    val scheme = if (dark) {
        darkColorScheme(
            primary = a,
            surface = c,
            onSurface = p,
            surfaceVariant = c,
            onSurfaceVariant = s,
            surfaceContainer = c,
            surfaceContainerHigh = c,
            surfaceContainerHighest = c,
            surfaceContainerLow = c,
            background = canvas,
            onBackground = p,
        )
    } else {
        lightColorScheme(
            primary = a,
            surface = c,
            onSurface = p,
            surfaceVariant = c,
            onSurfaceVariant = s,
            surfaceContainer = c,
            surfaceContainerHigh = c,
            surfaceContainerHighest = c,
            surfaceContainerLow = c,
            background = canvas,
            onBackground = p,
        )
    }
    // Scaling wraps the theme, so the themed content is composed inside ScaledContent.
    app.renlevo.desktop.system.ScaledContent {
    MaterialTheme(colorScheme = scheme) {
        // Only LocalColors is provided here. Every other local declared above keeps its default
        // unless provided elsewhere.
        CompositionLocalProvider(
            LocalColors provides colors,
            content = content,
        )
    }
    }
}

/**
 * True when the OS prefers dark mode, read live from [SystemTheme]; falls back to
 * [isSystemInDarkTheme] while the system value is unknown.
 */
@Composable
fun systemPrefersDark(): Boolean {
    // Starts SystemTheme first so its dark flow can begin emitting values.
    app.renlevo.desktop.system.SystemTheme.ensureStarted()
    val live by app.renlevo.desktop.system.SystemTheme.dark.collectAsState()
    // A null live value means the OS preference is not known yet. For example, null gives the
    // Compose isSystemInDarkTheme result, and true gives true.
    return live ?: isSystemInDarkTheme()
}

/**
 * Shelf source title built by [DisplayText] from the primary and optional secondary part,
 * honoring [LocalUseShortTitles].
 */
@Composable
fun shelfSourceTitle(primary: String, secondary: String?): String =
    DisplayText.joinWithDot(primary, secondary, LocalUseShortTitles.current)

/** Another name for [LocalColors]. */
val LocalDesktopColors: ProvidableCompositionLocal<DesktopColors> = LocalColors

/** Reads the current palette, [DesktopColors.current]. */
object DesktopTheme {
    /**
     * The getter reads LocalColors at each call, so it returns the light default when used outside
     * RenleVoDesktopTheme.
     */
    val colors: DesktopColors
        @Composable get() = LocalColors.current
}
