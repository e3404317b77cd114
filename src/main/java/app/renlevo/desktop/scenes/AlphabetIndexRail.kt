package app.renlevo.desktop.scenes

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.AlphabetIndex
import app.renlevo.android.model.Debouncer
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.withContentDescription

/**
 * Trailing gap between the rail and the edge of its Box, used only as end padding by
 * AlphabetIndexRailOverlay.
 */
private val edgePadding = 9.dp

/**
 * Vertical column of index letters. Pressing or dragging over a letter reports it through
 * [onLetterSelected]; the letter under the pointer is highlighted.
 */
@Composable
internal fun AlphabetIndexBar(
    onLetterSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = DesktopThemeColors.colors
    // Read through rememberUpdatedState because the pointerInput(Unit) loop is started once and
    // never restarted, yet it must still call the latest callback after recomposition passes in a
    // new lambda.
    val currentOnSelect by rememberUpdatedState(onLetterSelected)
    // Measured pixel height of the column, written by onSizeChanged. It starts at 0, so the first
    // composition sizes letters from a zero height until the measured size triggers a
    // recomposition.
    var availableHeight by remember { mutableIntStateOf(0) }
    // Letter under the pointer, used only for the row highlight; null clears the highlight.
    var activeLetter by remember { mutableStateOf<String?>(null) }
    val density = LocalDensity.current
    // Pixel height converted to a plain dp number. For example, 700 px at density 2 gives 350.0,
    // which computeSpacing takes along with the user's font scale.
    val heightDp = with(density) { availableHeight.toDp() }.value
    val spacingDp = AlphabetIndex.computeSpacing(heightDp, density.fontScale).dp
    // The spacing in dp is reused as the font size in sp, so letter size follows the space each
    // row gets.
    val letterFontSize = with(density) { spacingDp.toSp() }

    Column(
        modifier = modifier
            .width(14.dp)
            .fillMaxHeight()
            .onSizeChanged { availableHeight = it.height }
            .semantics {
                isTraversalGroup = true
            }
            .withContentDescription("Alphabet index")
            .pointerInput(Unit) {
                // One loop handles hover, press and drag. Letters come from the pointer's y
                // measured against the bar's full height, not from hit testing on each row.
                awaitPointerEventScope {
                    // Last letter reported during the current press, so a drag reports each letter once.
                    var lastSelected: String? = null
                    while (true) {
                        val event = awaitPointerEvent()
                        // Events that carry no changes are skipped.
                        val change = event.changes.firstOrNull() ?: continue
                        // Computed before the event type is checked, so it is also evaluated for
                        // exits, releases and scrolls, where it goes unused.
                        val letter = AlphabetIndex.itemAt(change.position.y.toDouble(), size.height.toDouble())
                        when (event.type) {
                            // Leaving the bar clears the highlight but keeps lastSelected. A
                            // pressed drag that leaves and re-enters on the same letter therefore
                            // does not report it again.
                            PointerEventType.Exit -> {
                                activeLetter = null
                                continue
                            }
                            // Resetting lastSelected lets the next press report its letter, even
                            // if it is the one just selected.
                            PointerEventType.Release -> {
                                lastSelected = null
                                change.consume()
                                continue
                            }
                            PointerEventType.Scroll -> {
                                // Wheel events are left unconsumed.
                                continue
                            }
                            else -> {}
                        }
                        // Any other event type, such as Move, Enter or Press, moves the highlight
                        // even without a press.
                        activeLetter = letter
                        // Only a pressed pointer without the secondary button selects; hovering
                        // and right-button presses only highlight. Consuming the change marks it
                        // handled for other pointer handlers.
                        if (change.pressed && !event.buttons.isSecondaryPressed) {
                            change.consume()
                            // letter is null when itemAt finds no letter at that y. Comparing with
                            // lastSelected reports each letter once as a drag enters it: dragging
                            // over A, A, B, B reports A, then B.
                            if (letter != null && letter != lastSelected) {
                                lastSelected = letter
                                currentOnSelect(letter)
                            }
                        }
                    }
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The highlight compares strings from itemAt against this list, so rows light up correctly
        // only when the two use the same letters in the same order.
        for (letter in AlphabetIndex.letters) {
            val isActive = letter == activeLetter
            // The active row is tinted with the accent colour at 18% alpha.
            val rowBackground = if (isActive) colors.accentSolid.copy(alpha = 0.18f) else Color.Transparent
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(3.dp))
                    .background(rowBackground)
                    .semantics(mergeDescendants = true) {
                        // Each row merges into one accessibility button whose click reports its
                        // letter directly, bypassing the pointer loop and its lastSelected check.
                        role = Role.Button
                        onClick {
                            currentOnSelect(letter)
                            true
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // With softWrap off and one line, the glyph cannot wrap; line height equal to font
                // size keeps it within its row.
                Text(
                    text = letter,
                    color = colors.accentSolid,
                    softWrap = false,
                    maxLines = 1,
                    style = AppTypography.smallLabel().copy(
                        fontSize = letterFontSize,
                        lineHeight = letterFontSize,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
            }
        }
    }
}

/**
 * Floating overlay rail anchored to the trailing edge of the calling `Box`. Adds the 9 dp
 * edge padding.
 *
 * Wraps [AlphabetIndexBar] with the surrounding spacing and the visibility gate.
 */
@Composable
internal fun BoxScope.AlphabetIndexRailOverlay(
    visible: Boolean,
    onLetterSelected: (String) -> Unit,
) {
    // When hidden, the bar leaves the composition, so its measured height, highlight and pointer
    // state start fresh each time it reappears.
    if (!visible) return
    // The bottom padding adds Dimens.bottomInset to the normal content padding, so the rail ends
    // further from the bottom edge than from the top.
    AlphabetIndexBar(
        onLetterSelected = onLetterSelected,
        modifier = Modifier
            .align(Alignment.CenterEnd)
            .padding(
                top = Dimens.contentPadding,
                end = edgePadding,
                bottom = Dimens.contentPadding + Dimens.bottomInset,
            ),
    )
}

/**
 * Centred spinner that fades in/out when [visible] changes.
 */
@Composable
internal fun BoxScope.AlphabetJumpSpinner(visible: Boolean) {
    val colors = DesktopThemeColors.colors
    // Unlike the rail overlay, the spinner stays composed and fades in and out over 200 ms each
    // way.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(200)),
        exit = fadeOut(tween(200)),
        modifier = Modifier.align(Alignment.Center),
    ) {
        // A circular, elevated backdrop with a shadow, padded by contentPadding around a 32 dp
        // indicator.
        Box(
            modifier = Modifier
                .shadow(elevation = 8.dp, shape = CircleShape)
                .background(colors.elevated, CircleShape)
                .padding(Dimens.contentPadding),
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp),
                color = colors.accentSolid,
            )
        }
    }
}

/**
 * Remembers a [Debouncer] bound to the composition's coroutine scope. Pending work is cancelled
 * whenever [keys] change and when the caller leaves the composition.
 */
@Composable
internal fun rememberLetterJump(vararg keys: Any?): Debouncer {
    val scope = rememberCoroutineScope()
    // Keyed on the scope, so a new Debouncer is created only when the composition's coroutine
    // scope changes.
    val debouncer = remember(scope) { Debouncer(scope) }
    // This effect restarts whenever any key changes, and on first composition, and each start
    // cancels pending debounced work.
    androidx.compose.runtime.LaunchedEffect(*keys) {
        debouncer.cancel()
    }
    // Keyed on the debouncer, so if it is ever replaced, disposing this effect cancels the old
    // one.
    androidx.compose.runtime.DisposableEffect(debouncer) {
        onDispose { debouncer.cancel() }
    }
    return debouncer
}

/** Maps a letter's position to the jump index the rail dispatches in a sorted-list screen. */
internal fun offsetIndex(letterIndex: Int, hasTileAtFront: Boolean): Int =
    1 + letterIndex + if (hasTileAtFront) 1 else 0
