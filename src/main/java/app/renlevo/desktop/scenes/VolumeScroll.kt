/*
 * Adds scroll-wheel volume control and a short-lived popup readout of the level. The
 * scrollAdjustsVolume modifier listens for scroll pointer events while LocalScrollEnabled allows
 * them. It steps the level with SliderMath.adjustValue, reports each step through onChange and
 * onScrollEnd, and consumes the event. VolumeScrollIndicator watches the timestamp of a LastTouch
 * from rememberVolumeScrollIndicator and fades in a bar-and-percent popup for one second after
 * each new timestamp.
 */
package app.renlevo.desktop.scenes

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import app.renlevo.android.model.SliderMath
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.LocalIsCompact
import kotlinx.coroutines.delay

/**
 * Provides whether scroll-wheel volume adjustment is currently allowed; disabled by default.
 */
val LocalScrollEnabled = compositionLocalOf { { false } }

fun Modifier.scrollAdjustsVolume(
  level: Float,
  onChange: (Float) -> Unit,
  onScrollEnd: (() -> Unit)? = null
): Modifier = composed {
  // The handler is built once, so rememberUpdatedState lets it read the latest enabled lambda,
  // level and callbacks without restarting pointer input.
  val scrollEnabled by rememberUpdatedState(LocalScrollEnabled.current)
  val currentLevel by rememberUpdatedState(level)
  val currentOnChange by rememberUpdatedState(onChange)
  val currentOnScrollEnd by rememberUpdatedState(onScrollEnd)
  // Remembering the handler and keying pointerInput on Unit keeps one coroutine alive, so
  // gestureBaseLevel and adjustedLevel survive recompositions.
  val pointerHandler = remember {
    PointerInputEventHandler {
      awaitPointerEventScope {
        // adjustedLevel carries the running result between events, and gestureBaseLevel remembers
        // which external level that run started from.
        var gestureBaseLevel = currentLevel
        var adjustedLevel = currentLevel
        while (true) {
          val event = awaitPointerEvent(PointerEventPass.Main)
          // scrollEnabled is a lambda, so it is checked at each event rather than when the handler
          // was created.
          if (event.type != PointerEventType.Scroll || !scrollEnabled()) continue
          val change = event.changes.firstOrNull() ?: continue
          // An event already consumed by another handler is ignored, so two volume targets never
          // both react to one scroll.
          if (change.isConsumed) continue
          val delta = change.scrollDelta
          // Restart from the external level if it changed since the last scroll step
          if (currentLevel != gestureBaseLevel) {
            gestureBaseLevel = currentLevel
            adjustedLevel = currentLevel
          }
          val next = SliderMath.adjustValue(adjustedLevel, delta.x, delta.y)
          // If the step leaves the level unchanged, nothing is reported and the event stays
          // unconsumed for other handlers.
          if (next == adjustedLevel) continue
          adjustedLevel = next
          currentOnChange(next)
          // onScrollEnd fires after every successful step, not once per gesture.
          currentOnScrollEnd?.invoke()
          event.changes.forEach { it.consume() }
        }
      }
    }
  }
  pointerInput(Unit, pointerHandler)
}

@Composable
internal fun rememberVolumeScrollIndicator(): LastTouch = remember { LastTouch() }

@Composable
internal fun VolumeScrollIndicator(lastTouch: LastTouch, level: Float, topOffset: Int = 34) {
  // MutableTransitionState lets the effect flip the target and lets AnimatedVisibility play the
  // exit before the state is fully hidden.
  val visibleState = remember { MutableTransitionState(false) }
  val touch = lastTouch.timestamp
  // Show the readout for one second after each touch
  LaunchedEffect(touch) {
    // A zero timestamp means no touch has happened yet, so nothing shows at first composition.
    // Each new timestamp cancels the previous effect and restarts the one-second timer.
    if (touch == 0L) return@LaunchedEffect
    visibleState.targetState = true
    delay(1000)
    visibleState.targetState = false
  }
  // The popup stays composed while either the current or the target state is visible, so the
  // fade-out can finish before it is removed.
  if (!visibleState.currentState && !visibleState.targetState) return
  val colors = DesktopThemeColors.colors
  val value = LastTouch.toPercent(level)
  val compact = LocalIsCompact.current
  // The negative offset of topOffset pixels lifts the popup above the top of its anchor.
  // Non-focusable properties keep it from taking keyboard focus.
  Popup(
    alignment = Alignment.TopCenter,
    offset = IntOffset(0, -topOffset),
    properties = PopupProperties(focusable = false)
  ) {
    // In compact mode the popup appears and disappears without fades.
    AnimatedVisibility(
      visibleState = visibleState,
      enter = if (compact) EnterTransition.None else fadeIn(tween(150, easing = LinearOutSlowInEasing)),
      exit = if (compact) ExitTransition.None else fadeOut(tween(250, easing = FastOutLinearInEasing))
    ) {
      // clearAndSetSemantics hides this visual readout from accessibility services.
      Row(
        Modifier.clearAndSetSemantics {}
          .clip(RoundedCornerShape(8.dp)).background(colors.chrome.copy(alpha = 0.92f))
          .border(1.dp, colors.accentSolid.copy(alpha = 0.28f), RoundedCornerShape(8.dp))
          .padding(horizontal = 8.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        Box(
          Modifier.width(44.dp).height(4.dp).clip(RoundedCornerShape(2.dp)).background(colors.focused)
        ) {
          Box(
            Modifier.fillMaxHeight().fillMaxWidth(value / 100f)
              .background(colors.accentSolid)
          )
        }
        // Tabular figures and a 32dp minimum width keep the label from changing width as the
        // digits change.
        Text(
          "$value%", Modifier.widthIn(min = 32.dp), color = colors.textPrimary,
          style = AppTypography.labelNumeric.copy(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"),
          textAlign = TextAlign.End
        )
      }
    }
  }
}
