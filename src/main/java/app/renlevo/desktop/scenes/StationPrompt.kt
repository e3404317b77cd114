/*
 * Shows a modal prompt for a radio station's name, stream URL and optional homepage, and hands the
 * entered values to onConfirm. The text is held in one MutableState of RadioStationDraft, seeded
 * from station. Each field edit replaces that draft with a copy that changes one property.
 * Confirmation from the button or from Done on any field goes through invokeIfValid, which passes
 * values on only if the current draft is valid. A press on the dimmed backdrop or on Cancel calls
 * onDismiss, and the name field takes focus when the prompt first appears.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.RadioStationDraft
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress
import app.renlevo.desktop.primaryButton

@Suppress("LongMethod")
@Composable
fun StationPrompt(
    title: String,
    confirmLabel: String,
    station: RadioStationDraft = RadioStationDraft(),
    onConfirm: (name: String, streamUrl: String, homepage: String?) -> Unit,
    onDismiss: () -> Unit
) {
    val colors = DesktopThemeColors.getColors()
    // Keyed on station, so passing a different draft resets the typed text, while an equal draft
    // keeps the edits across recompositions.
    val state = remember(station) { mutableStateOf(station) }
    val nameFocusRequester = remember { FocusRequester() }
    // Remembered so the fields and the button receive the same lambda on every recomposition. It
    // reads state.value when it runs, so it confirms the latest text and not the draft that
    // existed when the lambda was created.
    val onConfirmClick = remember(state, onConfirm) { { invokeIfValid(onConfirm, state) } }
    // Each setter writes a new draft into state, which recomposes the prompt with the changed
    // field while the other two fields keep their text.
    val setName = remember(state) { { value: String -> setPrimaryText(state, value) } }
    val setUrl = remember(state) { { value: String -> setSecondaryText(state, value) } }
    val setHomepage = remember(state) { { value: String -> setTertiaryText(state, value) } }
    // The half-transparent black layer covers the whole window, so a press anywhere outside the
    // card dismisses.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .onPress(onDismiss),
        contentAlignment = Alignment.Center
    ) {
        val cardShape = RoundedCornerShape(AppShapes.shapes.dialog())
        // The shadow is applied before the clip, so clipping the card's content to cardShape does
        // not cut off the shadow around it.
        Column(
            modifier = Modifier
                .width(420.dp)
                .shadow(24.dp, cardShape)
                .clip(cardShape)
                .background(colors.chrome)
                .border(1.dp, colors.focused, cardShape)
                .onPress(::noOp)
                .padding(Dimens.spacing.contentPadding()),
            verticalArrangement = Arrangement.spacedBy(Dimens.spacing.itemGap()),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = colors.textPrimary,
                style = AppTypography.typography.title()
            )
            // Only the name field takes nameFocusRequester. Done on this or either other field
            // tries to confirm instead of moving to the next field.
            StationField(
                label = "Name",
                placeholder = "e.g. BBC Radio 1",
                value = state.value.name,
                onValueChange = setName,
                onDone = onConfirmClick,
                focusRequester = nameFocusRequester
            )
            StationField(
                label = "Stream URL",
                placeholder = "https://stream.example.com/radio.mp3",
                value = state.value.streamUrl,
                onValueChange = setUrl,
                onDone = onConfirmClick
            )
            StationField(
                label = "Homepage URL (optional)",
                placeholder = "https://example.com",
                value = state.value.homepageUrl,
                onValueChange = setHomepage,
                onDone = onConfirmClick
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(
                    Dimens.spacing.buttonGap(),
                    Alignment.End
                ),
                verticalAlignment = Alignment.Top
            ) {
                // Cancel calls onDismiss, the same as a press on the backdrop.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.shapes.button()))
                        .background(colors.focused)
                        .onPress(onDismiss)
                        .padding(
                            horizontal = Dimens.spacing.contentPadding(),
                            vertical = 10.dp
                        ),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = "Cancel",
                        color = colors.textPrimary,
                        style = AppTypography.typography.button()
                    )
                }
                // primary follows isValid on each recomposition. The button still receives
                // onConfirmClick, which checks validity again, so pressing it while the draft is
                // invalid does nothing.
                primaryButton(
                    text = confirmLabel,
                    onClick = onConfirmClick,
                    primary = state.value.isValid()
                )
            }
        }
    }
    // With Unit as key this runs once when the prompt enters composition. It runs after the
    // composition is applied, so the requester is already attached to the name field.
    LaunchedEffect(Unit) {
        nameFocusRequester.requestFocus()
    }
}

/** Confirms the draft, trimmed, only when it holds a name and an http(s) stream address. */
private fun invokeIfValid(onConfirm: (String, String, String?) -> Unit, state: MutableState<RadioStationDraft>) {
    // The draft is read once, so the validity check and the values passed on come from the same
    // draft.
    val draft = state.value
    if (draft.isValid()) onConfirm(draft.trimmedName, draft.trimmedStreamUrl, draft.homepageUrlOrNull)
}

/**
 * Replaces only name. The stream URL and homepage text carry over unchanged through copy.
 */
private fun setPrimaryText(state: MutableState<RadioStationDraft>, value: String) { state.value = state.value.copy(name = value) }

/**
 * Replaces only streamUrl, keeping the other fields.
 */
private fun setSecondaryText(state: MutableState<RadioStationDraft>, value: String) { state.value = state.value.copy(streamUrl = value) }

/**
 * Replaces only homepageUrl, keeping the other fields.
 */
private fun setTertiaryText(state: MutableState<RadioStationDraft>, value: String) { state.value = state.value.copy(homepageUrl = value) }

/** A press on the card itself, so it does not reach the backdrop that dismisses. */
private fun noOp() {}
