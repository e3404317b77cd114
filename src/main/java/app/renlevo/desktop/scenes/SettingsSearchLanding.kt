/*
 * Search rows record their layout coordinates in a shared registry passed down through a
 * composition local, and a landing effect uses that registry to scroll a requested row into view
 * and briefly tint it. Each SettingsSearchRow writes its coordinates into registry.anchors when
 * placed and removes them when disposed. The effect reads registry.pendingRequest, checks that the
 * row is attached, scrolls by the row's offset, then sets activeAnchor. Rows compare their anchor
 * with activeAnchor to decide whether to tint. Compact mode replaces both animations with instant
 * jumps.
 */
package app.renlevo.desktop.scenes

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.settings.RowKeys
import app.renlevo.android.model.settings.SettingsScreen
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.getIsCompactLocal
import kotlinx.coroutines.delay

/**
 * Defaults to null, so rows render as plain content unless a registry is provided higher in the
 * tree.
 */
val LocalSettingsSearch: ProvidableCompositionLocal<AnchorScrollRegistry?> =
    staticCompositionLocalOf { null }

/**
 * These keys put each row's anchor and tint state into the semantics tree, where anything reading
 * semantics can see them.
 */
private val settingsSearchAnchorKey = SemanticsPropertyKey<String>("SettingsSearchAnchor")
private val settingsSearchTintedKey = SemanticsPropertyKey<Boolean>("SettingsSearchTinted")

private var SemanticsPropertyReceiver.settingsSearchAnchor: String by settingsSearchAnchorKey
private var SemanticsPropertyReceiver.settingsSearchTinted: Boolean by settingsSearchTintedKey

/**
 * Search target for a settings block. Records its bounds, exposes a semantic
 * tag, and tints itself when its key is the active search hit.
 */
@Composable
fun SettingsSearchRow(
    screen: SettingsScreen,
    key: String,
    verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy(Dimens.Spacing.rowGap()),
    content: @Composable () -> Unit,
) {
    val registry = LocalSettingsSearch.current

    // Without a registry there is no wrapping Column, so verticalArrangement is ignored and
    // nothing is tracked.
    if (registry == null) {
        content()
        return
    }

    // This string is both the key into registry.anchors and the value compared with activeAnchor.
    val anchor = RowKeys.rowKey(screen, key)
    val isCompact = getIsCompactLocal().current
    val tinted = registry.activeAnchor == anchor

    // The tint fades to 0.18 alpha over 350ms, or jumps straight there when compact.
    val tintAlpha by animateFloatAsState(
        targetValue = if (tinted) 0.18f else 0f,
        animationSpec = if (isCompact) snap() else tween(durationMillis = 350),
        label = "settingsSearchTint"
    )

    val tintColor = DesktopThemeColors.getColors().highlight

    // Removes the entry when the row leaves composition or its registry or anchor changes, so no
    // stale coordinates stay behind.
    DisposableEffect(registry, anchor) {
        onDispose { registry.anchors.remove(anchor) }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .onGloballyPositioned { coords ->
                registry.anchors[anchor] = coords
            }
            .semantics {
                settingsSearchAnchor = anchor
                // The tint property is only set while tinted, so untinted rows have no tint
                // property at all rather than false.
                if (tinted) settingsSearchTinted = true
            }
            .drawBehind {
                if (tintAlpha > 0f) {
                    val hPad = 8.dp.toPx()
                    val vPad = 6.dp.toPx()
                    val corner = 8.dp.toPx()
                    // The rectangle extends 8dp left and right and 6dp above and below the row.
                    // For example, a 300×40 px row at density 1 gets a 316×52 rectangle drawn from
                    // (-8, -6).
                    drawRoundRect(
                        color = tintColor.copy(alpha = tintAlpha),
                        topLeft = androidx.compose.ui.geometry.Offset(-hPad, -vPad),
                        size = Size(size.width + hPad * 2, size.height + vPad * 2),
                        cornerRadius = CornerRadius(corner, corner)
                    )
                }
            },
        verticalArrangement = verticalArrangement,
    ) {
        content()
    }
}

/**
 * When a search request is pending, scrolls the matching row into view, then
 * marks it as the active anchor for 1.5s so it shows the highlight tint.
 */
@Composable
fun SettingsSearchLandingEffect(
    registry: AnchorScrollRegistry,
    scrollState: ScrollableState,
    onAnchor: suspend (String) -> Unit = {},
) {
    val isCompact = getIsCompactLocal().current
    // The effect is keyed only on the request, so it reads the current compact flag through this
    // state after its delays without restarting.
    val isCompactState = rememberUpdatedState(isCompact)
    val request = registry.pendingRequest

    // A new request cancels the running effect, including any pending delay.
    LaunchedEffect(request) {
        val intent = request ?: return@LaunchedEffect
        val anchor = intent.anchor ?: return@LaunchedEffect

        // Start from an unhighlighted baseline.
        registry.activeAnchor = null

        // Wait one frame so the layout can settle.
        withFrameNanos { }

        // If the anchor is not attached yet, let the caller load it, then check again.
        if (!registry.isAnchorAttached(anchor)) {
            // Lets the caller attach the row, for example by loading it, before the second check.
            onAnchor(anchor)
        }
        if (!registry.isAnchorAttached(anchor)) {
            // Reports the miss only if the row is still absent after onAnchor has run.
            intent.onMissed()
            return@LaunchedEffect
        }
        delay(350L)

        // A null offset ends the effect silently: there is no tint and onMissed is not called.
        val offset = registry.anchorOffset(anchor) ?: return@LaunchedEffect
        if (!isCompactState.value) {
            val positionY = offset.toFloat()
            // The offset is used as a delta from the current scroll position, not as an absolute
            // position.
            scrollState.animateScrollBy(positionY, tween(300, easing = FastOutSlowInEasing))
        } else {
            scrollState.scrollBy(offset.toFloat())
        }
        registry.activeAnchor = anchor
        delay(1500L)
        // Clears the tint only if activeAnchor still names this row, leaving any value set
        // elsewhere in the meantime untouched.
        if (registry.activeAnchor == anchor) registry.activeAnchor = null
    }
}
