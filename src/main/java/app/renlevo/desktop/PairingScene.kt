/*
 * Renders the desktop sign-in form for a Navidrome server and turns every edit into a new
 * PairingFormState handed to the caller's onStateChange, so the composables keep no field values
 * of their own. The caller owns the state, the connecting flag and the error texts; each field
 * change builds state.copy with one property replaced and sends it up. Focus moves between fields
 * through FocusRequesters remembered in PairingScene, and the home-network address section appears
 * only while the main URL passes UrlValidator. A collapsed Advanced disclosure holds custom HTTP
 * headers and a PKCS #12 client certificate. importPkcs12 checks the chosen file and keeps its
 * bytes as base64, and toClientIdentity later turns them into a
 * ServerConfigManager.ClientCertificate.
 */
package app.renlevo.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.Image
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.UrlValidator
import androidx.compose.foundation.border
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberUpdatedState
import app.renlevo.android.model.HeaderLists
import app.renlevo.android.model.IdLists
import app.renlevo.desktop.PairingFormState.HeaderRow
import app.renlevo.desktop.AppTypography.Typography
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.AnnotatedString
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import app.renlevo.android.api.TlsConfigurator
import app.renlevo.android.model.ServerConfigManager
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Base64
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.ui.platform.LocalClipboardManager
import app.renlevo.desktop.scenes.ButtonVariant
import app.renlevo.desktop.scenes.RenleVoButton
import java.awt.Desktop
import java.net.URI

/**
 * Fixed column width for the whole form. The Column is centred in a full-size Box, so a wider
 * window only adds margin on both sides.
 */
private val formWidth = 520.dp

/**
 * Stateless form: every value shown comes from state and every edit goes out through
 * onStateChange, so the caller must store and pass back the new state or typing has no visible
 * effect. isConnecting relabels and disables the button and also blocks Enter-submission from the
 * last credential field. errorDetails is shown only together with a non-null errorMessage. onDone
 * runs each time the server URL field loses focus after having held it.
 */
@Composable
fun PairingScene(
    state: PairingFormState,
    onStateChange: (PairingFormState) -> Unit,
    onConnect: () -> Unit,
    isConnecting: Boolean,
    errorMessage: String?,
    onDone: () -> Unit = {},
    errorDetails: String? = null,
    onOpenGuide: (String) -> Unit = {}
) {
    val colors = DesktopThemeColors.current
    // Requesters are remembered so they survive recomposition and Next can move between fields.
    // portFocus is attached to whichever credential field comes first: the API key field in key
    // mode, the username field otherwise.
    val urlFocus = remember { FocusRequester() }
    val hostFocus = remember { FocusRequester() }
    val portFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }

    // Focus the server URL field on first show; the request may fail before the node is attached.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the scene enters composition and not on later
        // recompositions.
        runCatching { urlFocus.requestFocus() }
    }

    // Full-size canvas that centres the fixed-width form both horizontally and vertically.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas),
        contentAlignment = Alignment.Center
    ) {
        // verticalScroll lets the form scroll when the window is shorter than its content, for
        // example after Advanced is expanded and several header rows are added.
        Column(
            modifier = Modifier
                .width(formWidth)
                .verticalScroll(rememberScrollState())
                .padding(vertical = Dimens.spacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(Dimens.spacing.md)
        ) {
            Image(
                painter = painterResource("renlevo-logo.png"),
                contentDescription = "RenleVo",
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(13.dp))
            )
            Text(
                text = "RenleVo",
                style = AppTypography.titleLarge,
                color = colors.textPrimary
            )
            Text(
                text = "Connect to your Navidrome server",
                style = AppTypography.bodyLarge,
                color = colors.textSecondary
            )
            // Empty box used as a spacer. With spacedBy(md) on both sides of it, the gap between
            // the subtitle and the URL field is three md steps.
            Box(modifier = Modifier.size(Dimens.spacing.md))

            // Recomputed from the current text on every recomposition, so the address section and
            // the Next target follow each keystroke. While the text fails validation, the section
            // stays hidden and Next from the URL field goes straight to portFocus.
            val isUrlValid = UrlValidator.isValidUrl(state.serverUrl)

            // onBlur forwards the caller's onDone, which fires once each time this field loses
            // focus after having held it.
            LabeledField(
                label = "Server URL",
                placeholder = "http://your-ip-address:4533",
                value = state.serverUrl,
                onValueChange = { emitTextUpdate(onStateChange, state, it) },
                focusRequester = urlFocus,
                onDone = { focusEither(isUrlValid, hostFocus, portFocus) },
                onBlur = onDone
            )

            // The section animates in and out with the URL's validity. Its content leaves
            // composition once hidden, so hostFocus has no attached field while the URL is
            // invalid, and that is why focusEither chooses portFocus in that case.
            AnimatedVisibility(visible = isUrlValid) {
                // The home-address field takes hostFocus, and its own blur handler jumps on to
                // portFocus.
                ServerAddressSection(
                    state = state,
                    onStateChange = onStateChange,
                    localAddressFocus = hostFocus,
                    colours = colors,
                    nextFieldFocus = portFocus,
                    scope = this
                )
            }

            // Credential mode switch: key mode shows only the API key field, otherwise username
            // and password are shown. Both branches bind portFocus to their first field, so focus
            // arriving from the address fields lands correctly in either mode.
            if (state.usesApiKey) {
                // Enter or Next on the key calls submitAfterApiKey, which does nothing while
                // isConnecting, as captured at this composition, is true.
                LabeledField(
                    label = "API key",
                    placeholder = "Your Navidrome API key",
                    value = state.apiKey,
                    onValueChange = { updateApiKey(onStateChange, state, it) },
                    isPassword = true,
                    focusRequester = portFocus,
                    onDone = { submitAfterApiKey(isConnecting, onConnect) }
                )
            } else {
                // Next on the username moves focus to the password field through passwordFocus.
                LabeledField(
                    label = "Username",
                    placeholder = "Your Navidrome username",
                    value = state.username,
                    onValueChange = { updateUsername(onStateChange, state, it) },
                    focusRequester = portFocus,
                    onDone = { focusNextField(passwordFocus) }
                )
                // Enter on the password submits unless a connection attempt is already running.
                LabeledField(
                    label = "Password",
                    placeholder = "••••••••",
                    value = state.password,
                    onValueChange = { updatePassword(onStateChange, state, it) },
                    isPassword = true,
                    focusRequester = passwordFocus,
                    onDone = { submitAfterPassword(isConnecting, onConnect) }
                )
            }

            // Mode toggle link and its optional hint, packed closely together with 2dp spacing.
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // The label names the other mode, because pressing it switches to that mode.
                Text(
                    text = if (state.usesApiKey) {
                        "Sign in with username and password"
                    } else {
                        "Sign in with an API key"
                    },
                    style = AppTypography.label,
                    color = colors.elevated,
                    modifier = Modifier.onPress {
                        // Only the label text responds to the press; the hint below it has no
                        // handler.
                        toggleApiKeyMode(onStateChange, state)
                    }
                )
                // The hint shows only in username mode, and only when the state reports
                // serverAdvertisesApiKeys; in key mode it is hidden.
                if (state.serverAdvertisesApiKeys && !state.usesApiKey) {
                    Text(
                        text = "This server accepts API keys.",
                        style = AppTypography.label,
                        color = colors.textTertiary
                    )
                }
            }

            // Collapsed by default; when opened it shows the header and certificate sections, each
            // as its own nested disclosure.
            AdvancedPairingSection(form = state, onChange = onStateChange)

            // The whole error block is absent when errorMessage is null. The copy row is nested
            // inside it, so details without a message are never shown.
            errorMessage?.let { message ->
                SelectionContainer {
                    // SelectionContainer lets the user select and copy the message text directly.
                    CenteredMessage(colors, message)
                }
                // CopyFailureDetails resets its Copied marker whenever the details text changes.
                errorDetails?.let { details ->
                    CopyFailureDetails(details)
                }
            }

            Box(modifier = Modifier.size(Dimens.spacing.small))

            // Disabled while connecting, so clicks cannot start a second attempt; the label
            // changes at the same time to show progress.
            primaryButton(
                text = if (isConnecting) "Connecting…" else "Connect",
                onClick = onConnect,
                enabled = !isConnecting
            )

            // Clip comes before onPress and padding, so the pressable area is the rounded box
            // including its padding.
            Text(
                text = "No server yet?",
                style = AppTypography.label,
                color = colors.elevated,
                modifier = Modifier
                    .clip(RoundedCornerShape(AppShapes.medium))
                    .onPress {
                        openSelfHostedGuide(onOpenGuide)
                    }
                    .padding(horizontal = Dimens.spacing.small, vertical = 2.dp)
            )

            Box(modifier = Modifier.size(Dimens.spacing.md))

            // Static privacy note spanning the full width so that the centred alignment applies
            // across the form.
            Text(
                text = "Your credentials stay on this computer and are never sent anywhere except your own server.",
                style = AppTypography.label,
                color = colors.textTertiary,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
        }
    }
}

/** A plain bordered single-line text field that shows [label] as a placeholder while [value] is empty. */
@Composable
private fun PlainField(label: String, value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // Colours are read on each composition, so the field follows the active theme.
    val c = DesktopThemeColors.colors
    val shape = RoundedCornerShape(AppShapes.shapes.small)
    // Modifier order matters: clip and background fill the rounded shape, the border is drawn on
    // that same shape, and padding comes last so the text sits inside the border.
    Box(
        modifier.clip(shape).background(c.elevated).border(1.dp, c.focused, shape)
            .padding(horizontal = Dimens.spacing.horizontal, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The placeholder is drawn under the text field in the same Box, both at TopStart. It
        // disappears as soon as value has any character, including a single space.
        if (value.isEmpty()) Text(label, color = c.textTertiary, style = AppTypography.typography.body)
        // withContentDescription labels the field with the same text used as the placeholder, so
        // the field still has a name once the placeholder is gone.
        BasicTextField(
            value = value, onValueChange = onValueChange,
            singleLine = true,
            textStyle = TextStyle(color = c.textPrimary, fontSize = AppTypography.typography.body.fontSize),
            cursorBrush = SolidColor(c.accentSolid),
            modifier = Modifier.fillMaxWidth().withContentDescription(label),
        )
    }
}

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
    // Remembered per field. It tracks whether this field has held focus since the last blur, so a
    // report of "not focused" with no earlier focused report does not fire onBlur.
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
        // Rounded input box: clip, background and border share one radius, and padding keeps the
        // text off the edges.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(AppShapes.radiusMd))
                .background(colors.inputBackground)
                .border(width = 1.dp, color = colors.focused, shape = RoundedCornerShape(AppShapes.radiusMd))
                .padding(horizontal = Dimens.spaceMd, vertical = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The placeholder is a separate Text behind the field and shows only while value is
            // empty. With isPassword, the mask applies to the typed text, not to the placeholder.
            if (value.isEmpty()) {
                Text(
                    text = placeholder,
                    color = colors.textTertiary,
                    style = AppTypography.bodyMedium
                )
            }
            // The IME action is Next when onDone is set, and both the Done and Next actions call
            // onDone, so the same callback runs whichever action the keyboard reports. With onDone
            // null, both actions do nothing.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth()
                    .withContentDescription(label)
                    .run { if (focusRequester != null) focusRequester(focusRequester) else this }
                    .run {
                        // The listener is installed only when onBlur exists, so fields without one
                        // do no focus tracking and wasFocused stays false.
                        if (onBlur != null) {
                            // Fire onBlur once when the field loses focus after having had it
                            onFocusChanged { focusState ->
                                if (focusState.isFocused) {
                                    wasFocused.value = true
                                } else if (wasFocused.value) {
                                    // The flag is reset before calling onBlur, so each
                                    // focus-then-blur cycle fires once. For example, focus, blur,
                                    // focus, blur gives two calls.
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

/**
 * Optional second address stored as localUrl. PairingScene shows it only while the main URL is
 * valid and passes its theme colours in as colours.
 */
@Composable
private fun ServerAddressSection(
    state: PairingFormState,
    onStateChange: (PairingFormState) -> Unit,
    localAddressFocus: FocusRequester,
    colours: DesktopColors,
    nextFieldFocus: FocusRequester,
    scope: AnimatedVisibilityScope,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Dimens.spacing.small),
    ) {
        // No onDone is given, so Next on this field does nothing by itself. Focus moves only
        // through the blur handler, which fires whenever the field loses focus after holding it,
        // including when another control is clicked. That handler is remembered once, so it keeps
        // the first nextFieldFocus it was given.
        LabeledField(
            label = "Alternative address (home network)",
            placeholder = "http://192.168.x.x:4533",
            value = state.localUrl,
            onValueChange = { onStateChange(state.copy(localUrl = it)) },
            focusRequester = localAddressFocus,
            // Moves focus on to the following field.
            onBlur = remember { { nextFieldFocus.requestFocus() } },
        )
        // Explanatory note under the field, full width so that it wraps across the form.
        Text(
            text = "Optional. RenleVo uses it at home and the main address everywhere else.",
            style = AppTypography.body,
            color = colours.textTertiary,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Each update helper replaces one field in a copy of the state captured at composition and hands
 * the copy up. The edit persists only if the caller stores it.
 */
private fun updateApiKey(onStateChange: (PairingFormState) -> Unit, state: PairingFormState, value: String) {
    onStateChange(state.copy(apiKey = value))
}

// Submits only while no pairing attempt is running.
private fun submitAfterApiKey(busy: Boolean, onSubmit: () -> Unit) {
    // busy is the isConnecting value captured when the field was last composed.
    if (!busy) {
        onSubmit()
    }
}

private fun updateUsername(onStateChange: (PairingFormState) -> Unit, state: PairingFormState, value: String) {
    onStateChange(state.copy(username = value))
}

/**
 * Focus moves only if the requester is attached to a field in the current composition.
 */
private fun focusNextField(requester: FocusRequester) {
    requester.requestFocus()
}

private fun updatePassword(onStateChange: (PairingFormState) -> Unit, state: PairingFormState, value: String) {
    onStateChange(state.copy(password = value))
}

// Submits only while no pairing attempt is running.
private fun submitAfterPassword(busy: Boolean, onSubmit: () -> Unit) {
    if (!busy) {
        onSubmit()
    }
}

/**
 * Only the mode flag changes. Username, password and key all stay in the state, so switching back
 * shows what was typed before.
 */
private fun toggleApiKeyMode(onStateChange: (PairingFormState) -> Unit, state: PairingFormState) {
    onStateChange(state.copy(usesApiKey = !state.usesApiKey))
}

/**
 * Full width, so TextAlign.Center centres the message across the form rather than within the
 * text's own width.
 */
@Composable
private fun CenteredMessage(
    colours: DesktopColors,
    text: String,
) {
    // Uses the caption style in the secondary colour, with no error colouring applied here.
    Text(
        text = text,
        style = AppTypography.caption,
        color = colours.textSecondary,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Passes a fixed guide address to the supplied opener. PairingScene passes its onOpenGuide here,
 * and that parameter defaults to a no-op.
 */
private fun openSelfHostedGuide(openUrl: (String) -> Unit) {
    openUrl("https://music.example/self-hosted-spotify")
}

private fun toggleVisibility(state: MutableState<Boolean>) {
    state.value = !state.value
}

/**
 * Lays out the header and certificate sections with forceOpen true, so both render as plain titled
 * blocks whose fields are always visible.
 */
@Composable
private fun AdvancedPairingContent(
    state: PairingFormState,
    onStateChange: (PairingFormState) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = Dimens.spacing.large),
        verticalArrangement = Arrangement.spacedBy(Dimens.spacing.medium),
    ) {
        AdvancedHeadersSection(state, onStateChange, true)
        ClientCertificateSection(state, onStateChange, true)
    }
}

private fun toggleExpanded(state: MutableState<Boolean>) {
    state.value = !state.value
}

/**
 * One row per custom header, each with name and value fields and a minus control, followed by the
 * preset menu and an Add header link.
 */
@Composable
private fun AdvancedHeadersFields(
    colors: DesktopColors,
    state: PairingFormState,
    onChange: (PairingFormState) -> Unit,
) {
    Text(
        text = "Add HTTP headers sent on every server request. " +
            "Useful for Cloudflare Access (CF-Access-Client-Id, " +
            "CF-Access-Client-Secret), Authelia, or basic-auth " +
            "chains in front of Navidrome.",
        style = Typography.body,
        color = colors.textSecondary,
        modifier = Modifier.fillMaxWidth(),
    )
    // rememberUpdatedState gives a holder whose value is always the latest state. The row
    // callbacks read it at the moment of the edit, so each change is applied to the current header
    // list rather than the one captured when that row's lambda was created.
    val currentState = rememberUpdatedState(state)
    for (header in state.customHeaders) {
        // Keyed by id so each row keeps its own composition state when rows are removed.
        key(header.id) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement =
                    Arrangement.spacedBy(Dimens.spacingSmall),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Name and value split the row equally through weight(1f), and the minus control
                // takes only its own width.
                PlainField(
                    label = "Header",
                    value = header.key,
                    onValueChange = { onHeaderNameChanged(onChange, header, currentState, it) },
                    modifier = Modifier.weight(1f),
                )
                PlainField(
                    label = "Value",
                    value = header.value,
                    onValueChange = { onHeaderValueChanged(onChange, header, currentState, it) },
                    modifier = Modifier.weight(1f),
                )
                // Removal reads the latest list through currentState and matches the row by its
                // id.
                Text(
                    text = "−",
                    style = Typography.title,
                    color = colors.destructive,
                    modifier = Modifier
                        .clip(RoundedCornerShape(AppShapes.cornerSmall))
                        .onPress { onHeaderRemoved(onChange, header, currentState) }
                        .padding(horizontal = Dimens.spacingMedium, vertical = 4.dp),
                )
            }
        }
    }
    // The menu receives only the current header names. What it offers and returns is decided
    // inside it, and its result is merged by onHeadersParsed.
    HeaderPresetMenu(
        headers = state.customHeaders.map { it.key },
        onAdd = { headers -> onHeadersParsed(onChange, currentState, headers) },
    )
    // This link uses the composed state directly rather than the currentState holder, and appends
    // one empty row per press.
    Text(
        text = "Add header",
        style = Typography.label,
        color = colors.accentStart,
        modifier = Modifier
            .clip(RoundedCornerShape(AppShapes.cornerSmall))
            .onPress { onHeaderAdded(onChange, state) }
            .padding(horizontal = Dimens.spacingMedium, vertical = 4.dp),
    )
}

/**
 * Appends a blank HeaderRow at the end, relying on HeaderRow's defaults for its key, value and id.
 */
private fun onHeaderAdded(
    onChange: (PairingFormState) -> Unit,
    state: PairingFormState,
) {
    onChange(state.copy(customHeaders = state.customHeaders + HeaderRow()))
}

/**
 * Removes the row by id through IdLists.removeById, reading the list from the State holder at
 * press time.
 */
private fun onHeaderRemoved(
    onChange: (PairingFormState) -> Unit,
    header: HeaderRow,
    state: State<PairingFormState>,
) {
    onChange(
        state.value.copy(
            customHeaders = IdLists.removeById(
                state.value.customHeaders,
                header.id,
                HeaderRow::id,
            ),
        ),
    )
}

private fun onHeaderNameChanged(
    onChange: (PairingFormState) -> Unit,
    header: HeaderRow,
    state: State<PairingFormState>,
    name: String,
) {
    val headers = state.value.customHeaders
    // Looks the row up by id in the latest list. If the row has already been removed, nothing is
    // emitted; otherwise the row is replaced by a copy that keeps its id and value and takes the
    // new key.
    headers.firstOrNull { it.id == header.id }?.let { existing ->
        onChange(
            state.value.copy(
                customHeaders = IdLists.replaceById(
                    headers,
                    header.id,
                    HeaderRow::id,
                    existing.copy(key = name),
                ),
            ),
        )
    }
}

/**
 * Mirror of onHeaderNameChanged for the value field. A missing id likewise emits nothing, and the
 * row keeps its id and key.
 */
private fun onHeaderValueChanged(
    onChange: (PairingFormState) -> Unit,
    header: HeaderRow,
    state: State<PairingFormState>,
    value: String,
) {
    val headers = state.value.customHeaders
    headers.firstOrNull { it.id == header.id }?.let { existing ->
        onChange(
            state.value.copy(
                customHeaders = IdLists.replaceById(
                    headers,
                    header.id,
                    HeaderRow::id,
                    existing.copy(value = value),
                ),
            ),
        )
    }
}

/**
 * Merges incoming name/value pairs into the current list through HeaderLists.filterMissingHeaders.
 * The lambdas tell it how to read a row's key, how to set a row's value and how to build a new
 * row; the merge rules are in that helper.
 */
private fun onHeadersParsed(
    onChange: (PairingFormState) -> Unit,
    state: State<PairingFormState>,
    headers: List<Pair<String, String>>,
) {
    onChange(
        state.value.copy(
            customHeaders = HeaderLists.filterMissingHeaders(
                headers,
                state.value.customHeaders,
                { it.key },
                { header, value -> header.copy(value = value) },
                { key, value -> HeaderRow(key = key, value = value) },
            ),
        ),
    )
}

// Body of the client certificate section: import or remove the certificate,
// enter its password and show the last import error.
@Composable
private fun ClientCertificateFields(
    colors: DesktopColors,
    state: PairingFormState,
    onChange: (PairingFormState) -> Unit,
) {
    Text(
        "If your Navidrome is behind mutual TLS (mTLS), import the client certificate it requires. RenleVo will present it on every connection.",
        modifier = Modifier.fillMaxWidth(),
        color = colors.textSecondary,
        style = Typography.caption,
    )
    // Whether a certificate is imported depends on clientCertificatePath alone. With a path, only
    // the status and Remove show. Without one, the password field and import link show, because
    // importPkcs12 checks the file with the password already in the state.
    if (state.clientCertificatePath != null) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Certificate imported",
                modifier = Modifier.weight(1f),
                color = colors.statusGood,
                style = Typography.body,
            )
            Text(
                "Remove",
                modifier = Modifier
                    .clip(RoundedCornerShape(AppShapes.smallRadius))
                    .onPress { removeCertificate(onChange, state) }
                    .padding(horizontal = Dimens.Spacing.medium, vertical = 4.dp),
                color = colors.destructive,
                style = Typography.label,
            )
        }
    } else {
        // No focus requester or onDone is passed, so this field is outside the keyboard Next
        // chain.
        LabeledField(
            label = "Certificate password",
            value = state.clientCertificatePassword,
            placeholder = "Password for the .p12 file",
            onValueChange = { onPasswordChanged(onChange, state, it) },
            isPassword = true,
        )
        // Pressing opens a modal Swing file chooser and waits until it closes. The state captured
        // at composition, including its password, goes into the import.
        Text(
            "Import certificate (.p12)",
            modifier = Modifier
                .clip(RoundedCornerShape(AppShapes.smallRadius))
                .onPress { pickCertificate(onChange, state) }
                .padding(horizontal = Dimens.Spacing.medium, vertical = 4.dp),
            color = colors.textPrimary,
            style = Typography.label,
        )
    }
    // The error shows under either branch. A successful import or a Remove clears it.
    state.clientCertificateError?.let {
        Text(it, color = colors.destructive, style = Typography.caption)
    }
}

private fun toggleState(state: MutableState<Boolean>) {
    state.value = !state.value
}

// Clears the imported certificate together with its password, error and details.
private fun removeCertificate(
    onChange: (PairingFormState) -> Unit,
    state: PairingFormState
) {
    // All four certificate fields are reset together, so toClientIdentity returns null afterwards.
    onChange(
        state.copy(
            clientCertificatePath = null,
            clientCertificatePassword = "",
            clientCertificateError = null,
            heldCertificateBase64 = null,
        ),
    )
}

private fun onPasswordChanged(
    onChange: (PairingFormState) -> Unit,
    state: PairingFormState,
    newValue: String
) {
    onChange(state.copy(clientCertificatePassword = newValue))
}

/**
 * The chooser has no parent component. If the dialog is cancelled, the state is left unchanged. An
 * approved file goes through importPkcs12, which either attaches the certificate or sets an error.
 */
private fun pickCertificate(
    onChange: (PairingFormState) -> Unit,
    state: PairingFormState
) {
    val chooser = JFileChooser()
    chooser.dialogTitle = "Choose a client certificate"
    // The filter limits the listing by file extension only; the contents are checked later by
    // importPkcs12.
    chooser.fileFilter = FileNameExtensionFilter("PKCS#12 certificate (*.p12, *.pfx)", "p12", "pfx")
    // showOpenDialog returns APPROVE_OPTION only when the user confirms a file.
    val selection = chooser.showOpenDialog(null)
    if (selection == JFileChooser.APPROVE_OPTION) {
        onChange(importPkcs12(state, chooser.selectedFile.absolutePath))
    }
}

/**
 * Builds the semantics for a disclosure header. It is announced as a button, and its description
 * joins the title with its state, for example "Client certificate (mTLS), collapsed".
 */
private fun expandableSemantics(
    title: String,
    expanded: Boolean,
): SemanticsPropertyReceiver.() -> Unit = {
    role = Role.Button
    contentDescription = "$title, ${if (expanded) "expanded" else "collapsed"}"
}

// Semantics block that sets nothing.
private fun noSemantics(): SemanticsPropertyReceiver.() -> Unit = { }

private fun wasFocused(state: MutableState<Boolean>): Boolean = state.value

private fun setWasFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onKeyboardDone(onDone: (() -> Unit)?, scope: KeyboardActionScope) {
    onDone?.invoke()
}

private fun onKeyboardGo(onGo: (() -> Unit)?, scope: KeyboardActionScope) {
    onGo?.invoke()
}

// Calls onLost once a field that had focus loses it.
private fun onFocusLost(onLost: () -> Unit, wasFocusedState: MutableState<Boolean>, focus: FocusState) {
    // Checks the previous flag before storing the new one; storing first would hide the change
    // from focused to unfocused. For example, a stored true followed by a lost focus calls onLost,
    // then stores false.
    if (wasFocused(wasFocusedState) && !focus.isFocused) onLost()
    setWasFocused(wasFocusedState, focus.isFocused)
}

private fun isCopied(state: MutableState<Boolean>): Boolean = state.value

private fun setCopied(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Writes the text as an AnnotatedString, then sets the copied flag so the row switches to the
 * check icon and the Copied label.
 */
private fun copyToClipboard(clipboard: ClipboardManager, text: String, copiedState: MutableState<Boolean>) {
    clipboard.setText(AnnotatedString(text))
    setCopied(copiedState, true)
}

@Composable
fun AdvancedPairingSection(
    form: PairingFormState,
    onChange: (PairingFormState) -> Unit,
) {
    // A single, default-collapsed "Advanced" disclosure that holds the optional
    // custom HTTP headers and the optional client-certificate (mTLS) identity.
    var expanded by remember { mutableStateOf(false) }
    // expanded is local to this composable, so it starts collapsed again whenever the section
    // leaves composition. Opening it shows two more disclosures, each of which starts collapsed
    // with its own flag.
    DisclosureSection(
        title = "Advanced: headers, client certificate",
        expanded = expanded,
        onToggle = { expanded = !expanded },
    ) {
        AdvancedHeadersSection(form, onChange)
        ClientCertificateSection(form, onChange)
    }
}

/**
 * "Advanced: custom HTTP headers" disclosure.
 */
@Composable
fun AdvancedHeadersSection(
    form: PairingFormState,
    onChange: (PairingFormState) -> Unit,
    forceOpen: Boolean = false,
) {
    val colors = DesktopThemeColors.colors
    // Destructured into a value and a setter. The flag matters only when forceOpen is false,
    // because the plain layout ignores expanded.
    val (expanded, setExpanded) = remember { mutableStateOf(false) }
    DisclosureSection(
        title = "Advanced (custom HTTP headers)",
        expanded = expanded,
        onToggle = { setExpanded(!expanded) },
        plain = forceOpen,
    ) {
        AdvancedHeadersFields(colors, form, onChange)
    }
}

/** Imports a PKCS #12 (.p12/.pfx) file, returning the updated form (with the cert attached or an error). */
fun importPkcs12(form: PairingFormState, path: String): PairingFormState {
    // Any read failure, such as a missing or unreadable file, becomes null and takes the error
    // branch.
    val bytes: ByteArray? = runCatching { File(path).readBytes() }.getOrNull()
    // The whole file is checked in memory using the password currently in the form. The
    // certificate is attached only when TlsConfigurator reports a key entry.
    return if (
        bytes != null &&
        TlsConfigurator.containsKeyEntry(
            ByteArrayInputStream(bytes),
            form.clientCertificatePassword,
        )
    ) {
        // Retain the bytes (base64) so the mTLS identity can be built from them.
        val base64 = Base64.getEncoder().encodeToString(bytes)
        // Success stores both the path and the base64 bytes and clears any earlier error. The
        // password stays as it was, because toClientIdentity needs it later.
        form.copy(clientCertificatePath = path, clientCertificateError = null, heldCertificateBase64 = base64)
    } else {
        // Failure clears the path and the bytes as well, so any earlier certificate held in this
        // form is dropped when a new import fails.
        form.copy(
            clientCertificatePath = null,
            clientCertificateError = "Could not import. Check the password and that it is a .p12 / .pfx file.",
            heldCertificateBase64 = null,
        )
    }
}

/**
 * The mTLS client-certificate identity to carry into a server config, built only from the imported certificate bytes
 * and its password. [null] when no certificate is attached.
 */
fun PairingFormState.toClientIdentity(): ServerConfigManager.ClientCertificate? {
    // The local copy lets the null check smart-cast the mutable property read.
    val held = heldCertificateBase64
    // Both the bytes and the path must be set. The path is not read further here; it serves only
    // as the imported marker.
    return if (held != null && clientCertificatePath != null) {
        ServerConfigManager.ClientCertificate(held, clientCertificatePassword)
    } else {
        null
    }
}

/** Client-certificate (mTLS) disclosure. */
@Composable
fun ClientCertificateSection(
    form: PairingFormState,
    onChange: (PairingFormState) -> Unit,
    forceOpen: Boolean = false,
) {
    val colors = DesktopThemeColors.colors
    // forceOpen changes only the layout; all certificate data lives in form, so collapsing the
    // section loses nothing.
    val (expanded, setExpanded) = remember { mutableStateOf(false) }
    DisclosureSection(
        title = "Client certificate (mTLS)",
        expanded = expanded,
        onToggle = { setExpanded(!expanded) },
        plain = forceOpen,
    ) {
        ClientCertificateFields(colors, form, onChange)
    }
}

// A titled block that is either plain or expandable; in the expandable form its header toggles the content.
@Composable
private fun DisclosureSection(
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    plain: Boolean = false,
    content: @Composable () -> Unit,
) {
    val colors = DesktopThemeColors.colors
    // Plain mode shows the title and content with no toggle, ignoring expanded and onToggle. It
    // returns early so the expandable layout below is skipped.
    if (plain) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = colors.textSecondary,
                style = AppTypography.Typography.label(),
            )
            content()
        }
        return
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        // The whole width of the header row is pressable and calls onToggle.
        val headerModifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.Shapes.medium))
            .onPress(onToggle)

        // mergeDescendants makes the arrow and the title one accessibility node, described by
        // expandableSemantics.
        Row(
            modifier = headerModifier
                .padding(vertical = 4.dp)
                .semantics(mergeDescendants = true, properties = expandableSemantics(title, expanded)),
            horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The arrow glyph's own semantics are cleared, so a screen reader hears only the
            // merged description and not the symbol.
            Text(
                text = if (expanded) "▾" else "▸",
                modifier = Modifier.clearAndSetSemantics(noSemantics()),
                color = colors.textSecondary,
                style = AppTypography.Typography.label(),
            )
            Text(
                text = title,
                color = colors.textSecondary,
                style = AppTypography.Typography.label(),
            )
        }

        // Collapsed content is not composed at all, so any remembered local state inside it is
        // lost until the section is expanded again.
        if (expanded) content()
    }
}

/** Primary call-to-action button. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    RenleVoButton(
        text = text,
        variant = ButtonVariant.PRIMARY,
        onClick = onClick,
        enabled = enabled,
    )
}

/**
 * Clickable row that copies details to the clipboard, then shows a check mark and "Copied" until
 * the details text changes.
 */
@Composable
fun CopyFailureDetails(details: String) {
    val c = DesktopThemeColors.getColors()
    val clipboard = LocalClipboardManager.current
    // Keyed on details, so a new failure text starts again at "Copy details".
    val copied = remember(details) { mutableStateOf(false) }
    // The click handler is remembered against the clipboard, the details and the flag holder, so
    // it is rebuilt when any of them changes.
    val copy = remember(clipboard, details, copied) {
        { copyToClipboard(clipboard, details, copied) }
    }
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = copy)
            .padding(horizontal = 6.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The adjacent text already states the action, so the icon has no description of its own.
        Icon(
            imageVector = if (copied.value) Icons.Filled.Check else Icons.Outlined.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = c.resolvedAccentSolid,
        )
        Box(Modifier.size(5.dp))
        Text(
            text = if (copied.value) "Copied" else "Copy details",
            color = c.resolvedAccentSolid,
            style = AppTypography.caption,
        )
    }
}

private fun doNothing() = Unit

/**
 * runCatching discards errors from Desktop, such as browsing being unsupported, so nothing is
 * reported.
 */
private fun openUrl(url: String) {
    runCatching { Desktop.getDesktop().browse(URI(url)) }
}

/**
 * Used by the main URL field; every keystroke emits a full state copy with only serverUrl
 * replaced.
 */
private fun emitTextUpdate(onFormUpdate: (PairingFormState) -> Unit, state: PairingFormState, url: String) = onFormUpdate(state.copy(serverUrl = url))

// Moves focus to the first requester when the flag is set, otherwise to the second.
private fun focusEither(
    primaryFocused: Boolean,
    primaryRequester: FocusRequester,
    secondaryRequester: FocusRequester,
) {
    (if (primaryFocused) primaryRequester else secondaryRequester).requestFocus()
}

/**
 * Same as emitTextUpdate, but it writes localUrl instead of serverUrl.
 */
private fun emitOtherTextUpdate(onFormUpdate: (PairingFormState) -> Unit, state: PairingFormState, url: String) = onFormUpdate(state.copy(localUrl = url))

private fun requestFocus(focusRequester: FocusRequester) {
    focusRequester.requestFocus()
}
