package app.renlevo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

// A labelled text field with optional password masking, focus tracking and keyboard actions.
@Composable
private fun LabeledField(
    label: String,
    placeholder: String,
    value: String,
    onValueChange: (String) -> Unit,
    isPassword: Boolean = false,
    focusRequester: FocusRequester? = null,
    onDone: (() -> Unit)? = null,
    onBlur: (() -> Unit)? = null
) {
    val colors = DesktopThemeColors.current
    // Remembered per field so it survives recomposition. onFocusChanged also reports an unfocused
    // state before the field was ever focused, and this flag keeps that from counting as a blur.
    val wasFocused = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Dimens.spaceXs),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            color = colors.textSecondary,
            style = AppTypography.labelMedium
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(AppShapes.radiusMd))
                .background(colors.inputBackground)
                .border(width = 1.dp, color = colors.focused, shape = RoundedCornerShape(AppShapes.radiusMd))
                .padding(horizontal = Dimens.spaceMd, vertical = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The placeholder is drawn first in the Box, so the text field sits on top of it. It
            // disappears as soon as the value is non-empty.
            if (value.isEmpty()) {
                Text(
                    text = placeholder,
                    color = colors.textTertiary,
                    style = AppTypography.bodyMedium
                )
            }
            // When onDone is set, the key shows Next. Both the Done and Next actions call onDone,
            // so the callback runs whichever action the keyboard sends.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth()
                    .desktopContentDescription(label)
                    .run { if (focusRequester != null) focusRequester(focusRequester) else this }
                    .run {
                        // The focus listener is attached only when onBlur is given, so wasFocused
                        // stays false for fields without one.
                        if (onBlur != null) {
                            // Fire onBlur once when the field loses focus after having had it
                            onFocusChanged { focusState ->
                                if (focusState.isFocused) {
                                    wasFocused.value = true
                                } else if (wasFocused.value) {
                                    // Cleared before calling onBlur so each focus-then-blur cycle
                                    // fires onBlur exactly once, even if unfocused events repeat.
                                    wasFocused.value = false
                                    onBlur()
                                }
                            }
                        } else this
                    },
                textStyle = TextStyle(color = colors.textPrimary, fontSize = AppTypography.bodyMedium.fontSize),
                keyboardOptions = KeyboardOptions(imeAction = if (onDone != null) ImeAction.Next else ImeAction.Default),
                keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }, onNext = { onDone?.invoke() }),
                singleLine = true,
                cursorBrush = SolidColor(colors.accentSolid),
                visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None
            )
        }
    }
}
