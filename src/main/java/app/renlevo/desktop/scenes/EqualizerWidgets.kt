/*
 * Compose desktop widgets for editing an equalizer: a canvas graph of the summed response with
 * draggable band points, a row of per-band vertical faders, a typed gain field, the selected-band
 * row and a naming popup. None of the widgets owns the equalizer data; each draws from the values
 * it is given and reports edits upward through callbacks. Gesture handlers read the latest values
 * and lambdas through rememberUpdatedState, so their pointerInput blocks, keyed only on density or
 * index, are not restarted in the middle of a drag. Pointer positions arrive in pixels and are
 * divided by density before being mapped through EqualizerGraphGeometry or GainMapper, which work
 * in dp; drawing converts back with a local px helper.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import app.renlevo.android.model.EqualizerCurveInput
import app.renlevo.android.model.EqualizerBandPosition
import app.renlevo.android.model.EqualizerGraphGeometry
import app.renlevo.android.model.EqualizerFormatter
import app.renlevo.android.model.GainFormatter
import app.renlevo.android.model.GainMapper
import app.renlevo.android.model.LogFrequencyGrid
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.withContentDescription
import app.renlevo.desktop.system.DesktopTextScaleReset
import kotlin.math.abs
import kotlin.math.pow

/**
 * Fader height; the GainMapper calls in the fader and band row pass the literal 140.0 and inset
 * 8.0, so a new height must be matched there or the thumb and the pointer will no longer line up.
 */
private val graphHeight: Dp = 140.dp
private val faderWidth: Dp = 24.dp

/**
 * Stores the activity check and delta handler on callbacks, then reports layout coordinates and
 * forwards every raw pointer event to callbacks.onPointerEvent for as long as the element is
 * attached; the loop never returns on its own.
 */
fun Modifier.equalizerPointerInput(
    callbacks: EqualizerCallbacks,
    isActive: () -> Boolean,
    onDelta: (Double) -> Unit,
): Modifier {
    // These setters run each time the modifier is built, so callbacks always hold the newest
    // lambdas even though the pointerInput block, keyed on callbacks, restarts only when a
    // different callbacks object is passed.
    callbacks.setActiveCheck(isActive)
    callbacks.setOnDelta(onDelta)
    return onGloballyPositioned { callbacks.setCoordinates(it) }
        .pointerInput(callbacks) {
            awaitPointerEventScope {
                while (true) {
                    callbacks.onPointerEvent(awaitPointerEvent())
                }
            }
        }
}

/**
 * Public entry point that only wraps the graph content in DesktopTextScaleReset, passing the same
 * arguments in a different order.
 */
@Composable
fun EqualizerResponseGraph(
    curve: EqualizerCurveInput,
    selectedIndex: Int,
    enabled: Boolean,
    callbacks: EqualizerCallbacks,
    onBandSelect: (Int) -> Unit,
    onCurveChange: (Int, EqualizerBandPosition) -> Unit,
    modifier: Modifier = Modifier,
) {
    DesktopTextScaleReset {
        EqualizerResponseGraphContent(
            curve,
            selectedIndex,
            enabled,
            onBandSelect,
            onCurveChange,
            modifier,
            callbacks,
        )
    }
}

@Composable
private fun EqualizerResponseGraphContent(
    curve: EqualizerCurveInput,
    selectedIndex: Int,
    enabled: Boolean,
    onBandSelect: (Int) -> Unit,
    onCurveChange: (Int, EqualizerBandPosition) -> Unit,
    modifier: Modifier,
    callbacks: EqualizerCallbacks,
) {
    val colors = DesktopThemeColors.current
    // The response is recomputed only when curve changes, not on every recomposition caused by
    // selection or enabled changes.
    val response = remember(curve) { LogFrequencyGrid.default.computeMagnitudeDb(curve) }
    val density = LocalDensity.current.density.toDouble()
    val measurer = rememberTextMeasurer()
    // These holders let the gesture block, which is keyed on density alone, see the current curve,
    // selection, enabled flag and handlers without being cancelled and restarted when they change.
    val curveState = rememberUpdatedState(curve)
    val selectedState = rememberUpdatedState(selectedIndex)
    val enabledState = rememberUpdatedState(enabled)
    val onBandSelectState = rememberUpdatedState(onBandSelect)
    val onCurveChangeState = rememberUpdatedState(onCurveChange)
    val tertiary = colors.textTertiary
    val accentSolid = colors.accentSolid
    Canvas(
        modifier
            .fillMaxWidth()
            .height(graphHeight)
            .onGloballyPositioned { callbacks.setBounds(it.boundsInWindow()) }
            .semantics {
                contentDescription = "Equalizer curve"
                stateDescription = EqualizerLabels.describeCurve(response)
            }
            .pointerInput(density) {
                // Picks the band nearest to the press and drags it across the graph.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // When disabled the press is still awaited but ignored and nothing is
                    // consumed, so other handlers can still see it.
                    if (!enabledState.value) return@awaitEachGesture
                    // Built from the pixel size divided by density so it matches the geometry that
                    // drawResponseCurve uses for the dots; it is captured at press time and reused
                    // for the whole drag.
                    val geometry = EqualizerGraphGeometry(size.width / density, size.height / density, 8.0)
                    val current = curveState.value
                    // zip stops at the shorter list, so extra frequencies or gains without a
                    // partner are not selectable.
                    val bands = current.frequencies.zip(current.gains)
                    if (bands.isEmpty()) return@awaitEachGesture
                    // Chooses the band by horizontal distance only, and minBy keeps the first of
                    // equal distances; with dots at 40 px and 120 px, a press at 90 px gives
                    // distances 50 and 30 and picks index 1.
                    val index = bands.indices.minBy { i ->
                        val point = geometry.pointFor(EqualizerBandPosition(bands[i].first, bands[i].second))
                        abs(point.x * density - down.position.x)
                    }
                    // Selection is reported only when it changes, before any drag movement.
                    if (index != selectedState.value) {
                        onBandSelectState.value(index)
                    }
                    // The chosen index stays fixed for the whole drag; each move is consumed and
                    // maps x to a frequency and y to a gain at once, using the absolute pointer
                    // position rather than an offset from the press.
                    drag(down.id) { change ->
                        change.consume()
                        onCurveChangeState.value(
                            index,
                            EqualizerBandPosition(
                                geometry.xToFrequency(change.position.x / density),
                                GainMapper.toGain(change.position.y / density, geometry.height, geometry.inset),
                            )
                        )
                    }
                }
            },
    ) {
        drawResponseCurve(
            density,
            tertiary,
            response,
            curve,
            measurer,
            accentSolid,
            selectedIndex,
        )
    }
}

/**
 * Vertical gain fader for one band: dragging sets the gain from the pointer height, and when a
 * frequency is given, sideways movement also shifts the frequency on a log scale.
 */
@Composable
private fun EqualizerFader(
    value: Float,
    enabled: Boolean,
    frequency: Float?,
    onValueChange: (Float) -> Unit,
    onFrequencyChange: (Float) -> Unit,
    onSelect: () -> Unit,
) {
    val colors = DesktopThemeColors.current
    val density = LocalDensity.current.density.toDouble()
    val onValueChangeState = rememberUpdatedState(onValueChange)
    val onFrequencyChangeState = rememberUpdatedState(onFrequencyChange)
    val onSelectState = rememberUpdatedState(onSelect)
    val frequencyState = rememberUpdatedState(frequency)
    val enabledState = rememberUpdatedState(enabled)
    val tertiary = colors.textTertiary
    val accentSolid = colors.accentSolid

    // Converts a dp value to pixels with the density read at composition.
    fun px(dpValue: Double): Float = (dpValue * density).toFloat()

    Canvas(
        Modifier
            .size(faderWidth, graphHeight)
            .semantics {
                stateDescription = GainFormatter.formatGain(value) + " dB"
                customActions = listOf(
                    CustomAccessibilityAction("Set to 0 dB") {
                        onValueChange(0f)
                        true
                    }
                )
            }
            .pointerInput(density) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    if (!enabledState.value) return@awaitEachGesture
                    // Selection is reported on every press while enabled, even if the pointer
                    // never moves.
                    onSelectState.value()
                    // The frequency at press time is the base for the whole drag, so the result
                    // depends on total sideways distance from the press, not on the steps between
                    // moves.
                    val startFrequency = frequencyState.value
                    drag(down.id) { change ->
                        change.consume()
                        // Gain follows the absolute y position in the fader, so the thumb jumps to
                        // the pointer on the first move instead of moving relative to where it was
                        // grabbed.
                        onValueChangeState.value(GainMapper.toGain(change.position.y / density, 140.0, 8.0))
                        // A null frequency means non-parametric mode, where horizontal movement is
                        // ignored.
                        if (startFrequency != null) {
                            // Forty-eight dp of sideways travel equals one octave; starting at
                            // 1000 Hz, moving 24 dp right gives 0.5 octave and about 1414 Hz, and
                            // moving 48 dp left gives 500 Hz.
                            val octaves = (change.position.x - down.position.x) / (density * 48.0)
                            onFrequencyChangeState.value((startFrequency * 2.0.pow(octaves)).toFloat())
                        }
                    }
                }
            },
    ) {
        val centerX = size.width / 2
        // Thumb position comes from the same mapping and constants used for input, so a dragged
        // thumb sits under the pointer.
        val thumbY = px(GainMapper.toPosition(value, 140.0, 8.0))
        val trackWidth = px(5.0)
        drawRoundRect(
            tertiary.copy(alpha = 0.25f),
            topLeft = Offset(centerX - trackWidth / 2, 0f),
            size = Size(trackWidth, size.height),
            cornerRadius = CornerRadius(trackWidth / 2, trackWidth / 2)
        )
        // The filled part runs from the thumb to the bottom; coerceAtLeast keeps the height from
        // going negative if the thumb is placed below the canvas.
        drawRoundRect(
            accentSolid,
            topLeft = Offset(centerX - trackWidth / 2, thumbY),
            size = Size(trackWidth, (size.height - thumbY).coerceAtLeast(0f)),
            cornerRadius = CornerRadius(trackWidth / 2, trackWidth / 2)
        )
        // A faint dark circle half a dp lower, drawn before the white thumb, shows as a shadow
        // beneath it.
        drawCircle(
            Color.Black.copy(alpha = 0.18f),
            radius = px(8.0),
            center = Offset(centerX, thumbY + px(0.5))
        )
        drawCircle(
            Color.White,
            radius = px(8.0),
            center = Offset(centerX, thumbY)
        )
    }
}

/**
 * Lays out one column per entry in gains, each with a fader, a label and, in parametric mode, a Q
 * readout; frequencies and qs are read by index with defaults, so shorter lists do not throw.
 */
@Composable
fun EqualizerBandRow(
    gains: List<Float>,
    frequencies: List<Float>,
    qs: List<Float>,
    parametric: Boolean,
    enabled: Boolean,
    selected: Int,
    onBandSelect: (Int) -> Unit,
    onGainChange: (Int, Float) -> Unit,
    onFrequencyChange: (Int, Float) -> Unit,
) {
    val colors = DesktopThemeColors.current
    val density = LocalDensity.current.density.toDouble()
    val measurer = rememberTextMeasurer()
    val tertiary = colors.textTertiary
    val startPadding = Dimens.Spacing.md
    // Height of 0 dB within a fader, in dp from the fader's top.
    val zeroY = GainMapper.toPosition(0f, 140.0, 8.0)

    fun px(dpValue: Double): Float = (dpValue * density).toFloat()

    Row(
        Modifier
            .fillMaxWidth()
            .drawBehind {
                // Dashed 0 dB reference line with its label in the start padding.
                val y = px(Dimens.Spacing.sm.value + zeroY)
                drawLine(
                    tertiary.copy(alpha = 0.6f),
                    Offset(px(startPadding.value.toDouble()), y),
                    Offset(size.width, y),
                    strokeWidth = density.toFloat(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(px(3.0), px(3.0)))
                )
                val label = measurer.measure(
                    "0",
                    TextStyle(color = tertiary, fontSize = 8.sp, fontFamily = FontFamily.Monospace)
                )
                drawText(
                    label,
                    topLeft = Offset(
                        px(startPadding.value / 2.0) - label.size.width / 2f,
                        y - label.size.height / 2f
                    )
                )
            }
            .padding(start = startPadding, top = Dimens.Spacing.sm, bottom = Dimens.Spacing.sm)
            .enabledAlpha(if (enabled) 1f else 0.45f),
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        gains.indices.forEach { index ->
            val onBandSelectState = rememberUpdatedState(onBandSelect)
            val onGainChangeState = rememberUpdatedState(onGainChange)
            val onFrequencyChangeState = rememberUpdatedState(onFrequencyChange)
            val enabledState = rememberUpdatedState(enabled)
            val isSelected = index == selected
            // A band with no frequency entry is shown and dragged as 1000 Hz.
            val frequency = frequencies.getOrElse(index) { 1000f }
            Column(
                Modifier
                    .weight(1f)
                    .pointerInput(index) {
                        // A press always selects the band, even when disabled; a double tap
                        // selects it and resets its gain to 0 dB only when enabled.
                        detectTapGestures(
                            onDoubleTap = {
                                onBandSelectState.value(index)
                                if (enabledState.value) onGainChangeState.value(index, 0f)
                            },
                            onPress = {
                                onBandSelectState.value(index)
                            },
                        )
                    }
                    .then(
                        if (parametric && enabled) {
                            // Sideways dragging of the whole column is attached only in parametric
                            // mode while enabled, and it selects the band as it reports each new
                            // frequency.
                            Modifier.frequencyDrag(density, frequency) { newFrequency ->
                                onBandSelectState.value(index)
                                onFrequencyChangeState.value(index, newFrequency)
                            }
                        } else {
                            Modifier
                        }
                    ),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The fader receives a frequency only in parametric mode, which is what switches
                // on its horizontal frequency drag.
                EqualizerFader(
                    gains[index],
                    enabled,
                    if (parametric) frequency else null,
                    { onGainChangeState.value(index, it) },
                    { onFrequencyChangeState.value(index, it) },
                    { onBandSelectState.value(index) },
                )
                Text(
                    if (parametric) {
                        EqualizerFormatter.formatFrequency(frequency)
                    } else {
                        // Graphic mode uses a fixed label per index, and an empty label where none
                        // exists.
                        EqualizerFormatter.bandLabels.getOrElse(index) { "" }
                    },
                    color = if (isSelected) colors.accentSolid else colors.textTertiary,
                    softWrap = false,
                    maxLines = 1,
                    style = TextStyle(
                        fontSize = 9.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                    )
                )
                if (parametric) {
                    // A band with no Q entry is shown as 1.41.
                    val qText = EqualizerFormatter.formatTwoDecimals(qs.getOrElse(index) { 1.41f })
                    Text(
                        qText,
                        Modifier.semantics { contentDescription = "Width (Q) $qText" },
                        color = colors.textTertiary,
                        softWrap = false,
                        maxLines = 1,
                        style = TextStyle(fontSize = 9.sp, fontFamily = FontFamily.Monospace)
                    )
                }
            }
        }
    }
}

/**
 * Fades the content to show its enabled state.
 */
private fun Modifier.enabledAlpha(value: Float): Modifier = alpha(value)

/**
 * composed gives each use its own remembered state, so frequencyState tracks the latest frequency
 * while the pointerInput block, keyed on density, survives recompositions.
 */
private fun Modifier.frequencyDrag(
    density: Double,
    frequency: Float,
    onFrequencyChange: (Float) -> Unit,
): Modifier = composed {
    val frequencyState = rememberUpdatedState(frequency)
    pointerInput(density) {
        // Sideways drags shift the band frequency on a logarithmic scale.
        awaitEachGesture {
            // Does not require an unconsumed press, so the drag still starts when the tap detector
            // or fader inside the column has already consumed the down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            val startFrequency = frequencyState.value
            horizontalDrag(down.id) { change ->
                val octaves = (change.position.x - down.position.x) / (density * 48.0)
                onFrequencyChange((startFrequency * 2.0.pow(octaves)).toFloat())
            }
        }
    }
}

/**
 * Text field for the selected band's gain that keeps a local draft while the user types and hands
 * a parsed value to onChange only on Enter or when focus leaves.
 */
@Composable
fun SelectedBandGainField(
    value: Float,
    onChange: (Float) -> Unit,
) {
    val colors = DesktopThemeColors.current
    var focused by remember { mutableStateOf(false) }
    // The draft text is created once; afterwards it is changed by typing, by the sync below or by
    // commitTypedGain.
    val textState = remember { mutableStateOf(GainFormatter.formatGain(value)) }
    var text by textState
    // While unfocused, the draft is replaced with the formatted value whenever it differs, so
    // outside changes appear; while focused, typing is left alone even if value changes.
    if (!focused && text != GainFormatter.formatGain(value)) {
        text = GainFormatter.formatGain(value)
    }
    Box(
        Modifier
            .width(64.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(colors.inputBackground)
            .border(1.dp, colors.canvasOpaque, RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 3.dp)
    ) {
        val textStyle = AppTypography.body.copy(
            color = colors.textPrimary,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.End
        )
        BasicTextField(
            text,
            { text = it },
            Modifier
                .fillMaxWidth()
                .semantics {
                    contentDescription = "Gain"
                    stateDescription = GainFormatter.formatGain(value) + " dB"
                }
                .onFocusChanged { state ->
                    if (focused && !state.isFocused) {
                        commitTypedGain(onChange, value, textState)
                    }
                    // Updated after the check so the check above compares against the previous
                    // focus state.
                    focused = state.isFocused
                }
                .onPreviewKeyEvent { event ->
                    if ((event.key == Key.Enter || event.key == Key.NumPadEnter) && event.type == KeyEventType.KeyDown) {
                        commitTypedGain(onChange, value, textState)
                        true
                    } else {
                        false
                    }
                },
            textStyle = textStyle,
            singleLine = true,
            cursorBrush = SolidColor(colors.accentSolid),
        )
    }
}

/**
 * Shows the selected band's label, its gain field and unit in a row, followed by a hint line;
 * enabled is applied only as alpha to both.
 */
@Composable
fun SelectedBandRow(
    label: String,
    gain: Float,
    enabled: Boolean,
    onGainChange: (Float) -> Unit,
) {
    val colors = DesktopThemeColors.current
    Row(
        Modifier
            .fillMaxWidth()
            .enabledAlpha(if (enabled) 1f else 0.45f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.md),
    ) {
        Text(
            label,
            Modifier
                .widthIn(min = 44.dp)
                .semantics { contentDescription = "Selected band" },
            color = colors.accentSolid,
            style = AppTypography.caption.copy(fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
        )
        DesktopTextScaleReset {
            SelectedBandGainField(gain, onGainChange)
        }
        Text("dB", color = colors.textTertiary, style = AppTypography.caption)
        Spacer(Modifier.weight(1f))
    }
    // This Text is emitted after the Row, as a sibling in whatever layout the caller places this
    // composable.
    Text(
        "Click a band to edit it. Double click sets it to 0 dB. In parametric mode, drag sideways to move its frequency.",
        Modifier.enabledAlpha(if (enabled) 1f else 0.45f),
        color = colors.textTertiary,
        style = AppTypography.caption
    )
}

/**
 * Centred, focusable popup for entering a name: the text is held by the caller through name and
 * onNameChange, a dismiss request and the Cancel button both call onDismiss, and the caller
 * supplies the confirm button.
 */
@Composable
fun EqualizerNameDialog(
    title: String,
    message: String?,
    name: String,
    onNameChange: (String) -> Unit,
    onDismiss: () -> Unit,
    confirmButton: @Composable () -> Unit,
) {
    val colors = DesktopThemeColors.current
    Popup(
        alignment = Alignment.Center,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        Column(
            Modifier
                .width(320.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.chrome)
                .border(1.dp, colors.canvasOpaque, RoundedCornerShape(12.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                title,
                color = colors.textPrimary,
                style = AppTypography.title
            )
            // The message line appears only when message is non-null.
            message?.let {
                Text(
                    it,
                    color = colors.textSecondary,
                    style = AppTypography.caption
                )
            }
            OutlinedTextField(
                name,
                onValueChange = onNameChange,
                modifier = Modifier
                    .withContentDescription("Name")
                    .fillMaxWidth(),
                placeholder = { Text("Name", color = colors.textTertiary) },
                singleLine = true,
            )
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Spacer(Modifier.weight(1f))
                RenleVoButton(
                    "Cancel",
                    variant = ButtonVariant.SECONDARY,
                    onClick = onDismiss
                )
                confirmButton()
            }
        }
    }
}

/**
 * Draws, in order, the 100, 1k and 10k grid lines with labels, the dashed 0 dB line, the filled
 * response curve and the band dots, so later layers sit on top of earlier ones.
 */
private fun DrawScope.drawResponseCurve(
    density: Double,
    gridColor: Color,
    response: List<Number>,
    curve: EqualizerCurveInput,
    measurer: TextMeasurer,
    accent: Color,
    selected: Int,
) {
    fun px(dpValue: Double): Float = (dpValue * density).toFloat()

    // Same geometry and inset as the drag handler, so the dots drawn here are where a press finds
    // them.
    val geometry = EqualizerGraphGeometry(size.width / density, size.height / density, 8.0)
    val gridFrequencies = LogFrequencyGrid.default.frequencies
    val zeroY = px(geometry.gainToY(0.0))
    listOf(
        100.0 to "100",
        1000.0 to "1k",
        10000.0 to "10k"
    ).forEach { (freq, text) ->
        val x = px(geometry.frequencyToX(freq))
        // Grid line width is one dp, given in pixels as the density.
        drawLine(gridColor.copy(alpha = 0.2f), Offset(x, 0f), Offset(x, size.height), density.toFloat())
        val label = measurer.measure(
            text,
            TextStyle(color = gridColor, fontSize = 8.sp, fontFamily = FontFamily.Monospace)
        )
        // Labels sit 3 dp right of their line, centred 6 dp above the bottom edge.
        drawText(
            label,
            topLeft = Offset(x + px(3.0), size.height - px(6.0) - label.size.height / 2f)
        )
    }
    drawLine(
        gridColor.copy(alpha = 0.6f),
        Offset(0f, zeroY),
        Offset(size.width, zeroY),
        density.toFloat(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(px(3.0), px(3.0)))
    )
    // The curve is drawn only when there is one response value per grid frequency; otherwise the
    // curve and fill are skipped and only the grid and dots appear.
    if (response.size == gridFrequencies.size) {
        val curvePath = Path()
        for (index in gridFrequencies.indices) {
            // y is clamped to between one canvas height above and below the canvas so extreme
            // gains keep the path coordinates bounded; clipRect then cuts off what lies outside.
            val y = px(geometry.gainToY(response[index].toDouble())).coerceIn(-size.height, 2 * size.height)
            val x = px(geometry.frequencyToX(gridFrequencies[index].toDouble()))
            if (index == 0) {
                curvePath.moveTo(x, y)
                continue
            }
            curvePath.lineTo(x, y)
        }
        // The fill follows the curve, drops to the 0 dB line at the last grid frequency, runs back
        // to the first and closes, shading the area between the curve and 0 dB.
        val fillPath = Path().apply {
            addPath(curvePath)
            lineTo(px(geometry.frequencyToX(gridFrequencies.last().toDouble())), zeroY)
            lineTo(px(geometry.frequencyToX(gridFrequencies.first().toDouble())), zeroY)
            close()
        }
        clipRect {
            drawPath(fillPath, accent.copy(alpha = 0.14f))
            drawPath(curvePath, accent, style = Stroke(px(2.0)))
        }
    }
    // zip stops at the shorter list; the selected dot is 7 dp and filled with the accent, the
    // others are 5 dp and white, and both get a 1.5 dp accent ring.
    curve.frequencies.zip(curve.gains).forEachIndexed { index, (frequency, gain) ->
        val point = geometry.pointFor(EqualizerBandPosition(frequency, gain))
        val isSelected = index == selected
        val radius = px(if (isSelected) 7.0 else 5.0)
        val center = Offset(px(point.x), px(point.y))
        drawCircle(if (isSelected) accent else Color.White, radius, center)
        drawCircle(accent, radius, center, style = Stroke(px(1.5)))
    }
}

/**
 * Parses the draft with the upper end of DEFAULT_GAIN_RANGE passed to the parser; a parsed value
 * goes to onChange, and the draft is then rewritten from the parsed value, or from current when
 * parsing fails, so rejected input is reverted.
 */
private fun commitTypedGain(onChange: (Float) -> Unit, current: Float, text: MutableState<String>) {
    val parsed = GainFormatter.parseGain(text.value, EqualizerGraphGeometry.DEFAULT_GAIN_RANGE.endInclusive.toFloat())
    if (parsed != null) {
        onChange(parsed)
    }
    text.value = GainFormatter.formatGain(parsed ?: current)
}
