/*
 * Draws the output picker panel and routes each choice back to the caller through callbacks.
 * Device lists, the current selection and the session objects all come in as parameters, so the
 * panel itself only holds the add-by-address field's text, busy flag and error flag. Picking this
 * device, the jukebox or a discovered speaker calls the matching callback and then onDismiss,
 * while sending to a peer hands onDismiss to onSendTo. Address submission runs in a coroutine
 * through CastAddressSubmitter, which reads and writes the remembered states through the
 * CastPicker object at the end of the file.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.LaptopMac
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.TabletMac
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.renlevo.android.api.cast.CastDevice
import app.renlevo.android.api.cast.SpeakerListUtils
import app.renlevo.android.api.cast.SpeakerRef
import app.renlevo.android.api.cast.SavedSpeaker
import app.renlevo.android.api.peer.SendToPeer
import app.renlevo.android.api.link.RemoteSession
import app.renlevo.android.api.link.TogetherSession
import app.renlevo.android.model.RouteAvailabilityResolver
import app.renlevo.android.model.OutputRoute
import app.renlevo.android.model.RouteAvailability
import app.renlevo.android.model.connect.StateMapper
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.withContentDescription

import kotlinx.coroutines.launch

/**
 * Kept private and exposed through castIcon() and castConnectedIcon(), so other scenes use the
 * same vectors as this picker.
 */
private val castIcon: ImageVector = Icons.Filled.Cast
/**
 * Shown in DeviceRow in place of the row's own icon whenever that row is the selected output.
 */
private val castConnectedIcon: ImageVector = Icons.Filled.CastConnected

/**
 * The output picker: this device, the server's jukebox, discovered and
 * saved network speakers, adding a speaker by address, and other
 * RenleVo instances that playback can be sent to.
 */
@Composable
fun CastPicker(
    devices: List<CastDevice>,
    searching: Boolean,
    playingOn: CastDevice?,
    savedSpeakers: List<SavedSpeaker>,
    onPick: (CastDevice) -> Unit,
    onPickLocal: () -> Unit,
    jukeboxLabel: String? = null,
    jukeboxId: String? = null,
    jukeboxGain: Float = 1f,
    onPickJukebox: () -> Unit = {},
    onJukeboxVolume: (Float) -> Unit = {},
    hasServerOutputs: Boolean = false,
    onRescan: () -> Unit,
    onAddAddress: suspend (String) -> Boolean,
    onRename: (SpeakerRef) -> Unit,
    onForget: (SpeakerRef) -> Unit,
    onDismiss: () -> Unit,
    sendTargets: List<SendToPeer> = emptyList(),
    sendingTo: String? = null,
    onSendTo: ((SendToPeer, () -> Unit) -> Unit)? = null,
    connectSession: RemoteSession? = null,
    listenTogether: TogetherSession? = null,
) {
    val theme = AppTheme.colors()
    // Null when no connectSession is given. Otherwise it follows the session's selected key, so
    // the panel recomposes when a remote target is chosen or dropped.
    val activeTarget = connectSession?.selectedKeyFlow?.collectAsState()
    // True only when a remote session exists and its selected key is non-null. It stops the "This
    // device" row from also showing as selected while playback is remote.
    val remoteActive = activeTarget?.value != null
    // The three states are kept as MutableState objects rather than plain delegated vars, because
    // CastAddressSubmitter needs the holders themselves to write results back after its suspend
    // call returns.
    val addressState = remember { mutableStateOf("") }
    val addingState = remember { mutableStateOf(false) }
    val notFoundState = remember { mutableStateOf(false) }
    // These delegates read and write the same remembered holders, so a change made by the
    // submitter shows up in the field, the Add label and the caption below.
    var address by addressState
    var adding by addingState
    var notFound by notFoundState
    // Tied to this composable's lifetime, so any address request it launched is cancelled once the
    // picker leaves composition.
    val scope = rememberCoroutineScope()

    // The width is held between 280 and 360 dp whatever the parent offers. The same rounded shape
    // is used for shadow, clip and border so all three line up.
    Box(
        modifier = androidx.compose.ui.Modifier
            .widthIn(min = 280.dp, max = 360.dp)
            .shadow(12.dp, RoundedCornerShape(AppShapes.panelRadius))
            .clip(RoundedCornerShape(AppShapes.panelRadius))
            .background(theme.canvas)
            .border(1.dp, theme.chrome, RoundedCornerShape(AppShapes.panelRadius))
            .padding(Dimens.medium),
    ) {
        // The content scrolls because a long speaker or peer list, plus the help captions, can be
        // taller than the window.
        Column(
            modifier = androidx.compose.ui.Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(Dimens.small),
        ) {
            Row(
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .padding(bottom = Dimens.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Output",
                    style = AppTypography.title(),
                    color = theme.textPrimary,
                )
                // The weighted empty Box takes all the spare width and pushes the spinner or
                // refresh icon to the right edge.
                Box(modifier = androidx.compose.ui.Modifier.weight(1f))
                // While a search runs, the spinner replaces the refresh icon. onRescan is only
                // attached in the else branch, so a new scan cannot be started until the current
                // one ends.
                if (searching) {
                    CircularProgressIndicator(
                        modifier = androidx.compose.ui.Modifier.size(14.dp),
                        color = theme.accentSolid,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(
                        imageVector = Icons.Filled.Refresh,
                        contentDescription = "Look again",
                        modifier = androidx.compose.ui.Modifier
                            .size(16.dp)
                            .withContentDescription(onRescan),
                        tint = theme.textSecondary,
                    )
                }
            }

            // Selected only when nothing else is: no cast device, no jukebox id and no remote key.
            // For example, jukeboxId "a" leaves this row unselected and selects the jukebox row
            // instead.
            DeviceRow(
                icon = Icons.Filled.Computer,
                label = "This device",
                detail = null,
                saved = false,
                selected = playingOn == null && jukeboxId == null && !remoteActive,
                onClick = {
                    onPickLocal()
                    onDismiss()
                },
            )
            // Both flags depend only on hasServerOutputs as judged by RouteAvailabilityResolver.
            // Any result other than AVAILABLE makes the matching rows dimmed and without a
            // handler.
            val jukeboxAvailable = RouteAvailabilityResolver.availabilityFor(OutputRoute.JUKEBOX, hasServerOutputs) == RouteAvailability.AVAILABLE
            val networkSpeakersAvailable =
                RouteAvailabilityResolver.availabilityFor(OutputRoute.NETWORK_SPEAKERS, hasServerOutputs) == RouteAvailability.AVAILABLE
            // The whole jukebox block, including its note and volume slider, appears only when a
            // jukeboxLabel is supplied. When the route is unavailable, the label is swapped for
            // the explanatory line.
            jukeboxLabel?.let { label ->
                DeviceRow(
                    icon = Icons.Filled.Storage,
                    label = "Jukebox",
                    detail = if (jukeboxAvailable) label else "Plays songs from your library, not radio.",
                    saved = false,
                    selected = jukeboxId != null,
                    onClick = if (jukeboxAvailable) {
                        {
                            onPickJukebox()
                            onDismiss()
                        }
                    } else {
                        // A null onClick makes DeviceRow draw the row at 0.55 alpha and attach no
                        // handler.
                        null
                    },
                )
                // Shown under the jukebox row whether or not the jukebox is available or selected.
                Text(
                    text = "The server plays through its own speakers.",
                    modifier = androidx.compose.ui.Modifier.padding(start = Dimens.noteIndent, bottom = Dimens.small),
                    style = AppTypography.caption(),
                    color = theme.textSecondary,
                )
                if (jukeboxId != null) {
                    // The slider keeps its own value while dragging and reports it on release;
                    // it starts again from jukeboxGain when another jukebox becomes active.
                    var volume by remember(jukeboxId) { mutableStateOf(jukeboxGain) }
                    Row(
                        modifier = androidx.compose.ui.Modifier
                            .fillMaxWidth()
                            .padding(horizontal = Dimens.rowIndent),
                        horizontalArrangement = Arrangement.spacedBy(Dimens.inset),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Speaker,
                            contentDescription = "Server volume",
                            modifier = androidx.compose.ui.Modifier.size(14.dp),
                            tint = theme.textSecondary,
                        )
                        // Material3's default range is 0 to 1, so the default jukeboxGain of 1f
                        // starts the thumb at the far right. onJukeboxVolume is called once per
                        // drag, not on every step.
                        Slider(
                            value = volume,
                            onValueChange = { volume = it },
                            modifier = androidx.compose.ui.Modifier.weight(1f),
                            onValueChangeFinished = { onJukeboxVolume(volume) },
                        )
                    }
                }
            }
            // Discovered devices come first, in the caller's order. A saved speaker is matched by
            // udn, and the first match supplies the nickname.
            devices.forEach { device ->
                val nickname = savedSpeakers
                    .firstOrNull { it.udn == device.udn }?.nickname
                // Rename and Forget build a fresh SpeakerRef from the discovered device on each
                // click. Neither action closes the picker.
                ContextMenuForContainer(
                    listOf(
                        MenuEntry.Item("Rename", onClick = { onRename(SpeakerRef.fromCastDevice(device)) }),
                        MenuEntry.Item("Forget", onClick = { onForget(SpeakerRef.fromCastDevice(device)) }),
                    )
                ) {
                    // With a nickname, the label comes from SpeakerListUtils and the device's own
                    // name moves to the detail line. Without one, the detail shows the
                    // description. For example, nickname "Kitchen" on a device named "X1" gives
                    // the detail "X1". When network speakers are unavailable, the explanatory line
                    // takes precedence over both.
                    DeviceRow(
                        icon = Icons.Filled.Speaker,
                        label = SpeakerListUtils.labelFor(device.udn, device.name, savedSpeakers),
                        detail = if (!networkSpeakersAvailable) {
                            "Plays songs from your library, not radio."
                        } else if (nickname != null) {
                            device.name
                        } else {
                            device.description
                        },
                        saved = savedSpeakers.any { it.udn == device.udn },
                        selected = playingOn?.udn == device.udn,
                        onClick = if (networkSpeakersAvailable) {
                            {
                                onPick(device)
                                onDismiss()
                            }
                        } else {
                            null
                        },
                    )
                }
            }
            // Lists saved speakers that SpeakerRef.excludeDevices returns after being given the
            // discovered list. They are always marked saved, never selected, and have no pick
            // handler, but they keep Rename and Forget.
            SpeakerRef.excludeDevices(savedSpeakers, devices).forEach { saved ->
                val ref = SpeakerRef.fromSavedSpeaker(saved)
                ContextMenuForContainer(
                    listOf(
                        MenuEntry.Item("Rename", onClick = { onRename(ref) }),
                        MenuEntry.Item("Forget", onClick = { onForget(ref) }),
                    )
                ) {
                    DeviceRow(
                        icon = Icons.Filled.Speaker,
                        label = SpeakerListUtils.labelFor(saved.udn, saved.name, savedSpeakers),
                        detail = "Not found. It may be off, or something else has its address.",
                        saved = true,
                        selected = false,
                        onClick = null,
                    )
                }
            }

            // Shown only once searching has stopped, so the spinner and the "nothing answered"
            // hint never appear together. Rows for saved speakers that were not found can still be
            // listed above it.
            if (devices.isEmpty() && !searching) {
                Text(
                    text = "No speakers or TVs answered on this network.",
                    modifier = androidx.compose.ui.Modifier.padding(horizontal = Dimens.inset, vertical = Dimens.small),
                    style = AppTypography.caption(),
                    color = theme.textSecondary,
                )
                Text(
                    text = "Devices that are asleep do not answer. Wake one and look again.",
                    modifier = androidx.compose.ui.Modifier.padding(horizontal = Dimens.inset),
                    style = AppTypography.caption(),
                    color = theme.textSecondary,
                )
            }

            Row(
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .padding(top = Dimens.inset),
                horizontalArrangement = Arrangement.spacedBy(Dimens.inset),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Any edit clears notFound, so the error caption goes back to the help text as
                // soon as the user starts correcting the address.
                BasicTextField(
                    value = address,
                    onValueChange = {
                        address = it
                        notFound = false
                    },
                    modifier = androidx.compose.ui.Modifier
                        .withContentDescription("Address, 192.168.0.42:49152")
                        .weight(1f)
                        .clip(RoundedCornerShape(AppShapes.controlRadius))
                        .background(theme.inputBackground)
                        .padding(horizontal = Dimens.inset, vertical = 8.dp),
                    textStyle = AppTypography.caption().copy(color = theme.textPrimary),
                    singleLine = true,
                    cursorBrush = SolidColor(theme.cursor),
                    decorationBox = { innerTextField ->
                        if (address.isEmpty()) {
                            Text(
                                text = "192.168.0.42:49152",
                                style = AppTypography.caption(),
                                color = theme.textSecondary,
                            )
                        }
                        innerTextField()
                    },
                )
                // The label and colour follow the same test as the handler below. The accent
                // colour means the press will be accepted.
                Text(
                    text = if (adding) "Adding…" else "Add",
                    style = AppTypography.caption(),
                    color = if (address.isNotBlank() && !adding) theme.accentSolid else theme.textSecondary,
                    modifier = androidx.compose.ui.Modifier
                        .clip(RoundedCornerShape(AppShapes.controlRadius))
                        .withContentDescription {
                            // Blank or whitespace-only input, such as "  ", is ignored. A press
                            // while a request is pending is also ignored, which prevents
                            // overlapping submissions.
                            if (address.isNotBlank() && !adding) {
                                // adding is set before the coroutine starts, so a second press in
                                // the same frame already sees it as true.
                                adding = true
                                notFound = false
                                // The coroutine runs in the picker's composition scope, so closing
                                // the picker cancels a request still in progress.
                                // On success the field is emptied, ready for another address.
                                // On failure the text stays so it can be corrected, and notFound
                                // switches the caption below to the error message in the
                                // destructive colour.
                                scope.launch {
                                    // The launched coroutine's own scope is handed to execute, so
                                    // the submitter's work is cancelled along with it.
                                    CastAddressSubmitter(onAddAddress, addressState, addingState, notFoundState).execute(this)
                                }
                            }
                        }
                        .padding(horizontal = Dimens.inset, vertical = 8.dp),
                )
            }

            // Only notFound selects between the error text and the general help text, and it also
            // picks the destructive colour.
            Text(
                text = if (notFound)
                    "Nothing at that address described itself as a speaker. A full .xml link works too."
                else
                    "Search finds speakers that announce themselves by name. Many do not, so anything the search misses is added by typing its address. The address is on the speaker's own settings screen, or in your router's device list. A full .xml link is accepted. Right-click a speaker to rename or remove it.",
                modifier = androidx.compose.ui.Modifier.padding(
                    start = Dimens.inset,
                    end = Dimens.inset,
                    bottom = Dimens.small,
                ),
                style = AppTypography.caption(),
                color = if (notFound) theme.destructive else theme.textSecondary,
            )

            // Each section appears only when its session object is passed in. Both receive
            // onDismiss so they can close the picker themselves.
            connectSession?.let { ConnectPlayOnSection(it, onDismiss) }
            listenTogether?.let { ListenTogetherOutputSection(it, onDismiss) }

            Text(
                text = "Send to",
                modifier = androidx.compose.ui.Modifier.padding(start = Dimens.inset, top = Dimens.inset),
                style = AppTypography.caption().copy(fontWeight = FontWeight.SemiBold),
                color = theme.textSecondary,
            )
            // Either empty or a set holding the one remote key currently selected, so
            // connectedIds.size is 0 or 1.
            val connectedIds = setOfNotNull(activeTarget?.value)
            // StateMapper filters the send targets by peer id against the connected keys, and
            // nothingFound then decides from the two counts whether to show the empty message.
            val shownPeers = StateMapper.visiblePeers(sendTargets, connectedIds) { it.id }
            if (StateMapper.nothingFound(shownPeers.size, connectedIds.size)) {
                Text(
                    text = "No other RenleVo found",
                    modifier = androidx.compose.ui.Modifier.padding(horizontal = Dimens.inset, vertical = 8.dp),
                    style = AppTypography.body(),
                    color = theme.textBody,
                )
            } else {
                shownPeers.forEach { peer ->
                    val canSend = onSendTo != null && sendingTo == null
                    // The row dims to 0.45 only when no onSendTo exists at all. During a send the
                    // rows stay fully opaque but have no handler.
                    Row(
                        modifier = androidx.compose.ui.Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(AppShapes.controlRadius))
                            .alpha(if (onSendTo != null) 1f else 0.45f)
                            .let {
                                // onSendTo gets the peer together with onDismiss, leaving it to
                                // the caller to decide when the picker closes.
                                if (canSend) it.withContentDescription { onSendTo?.invoke(peer, onDismiss) } else it
                            }
                            .padding(horizontal = Dimens.inset, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(Dimens.inset),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon is chosen from peer.kind by deviceIcon.
                        Icon(
                            imageVector = deviceIcon(peer.kind),
                            contentDescription = null,
                            modifier = androidx.compose.ui.Modifier.size(18.dp),
                            tint = theme.textBody,
                        )
                        // Long peer names are cut in the middle, so both the start and the end of
                        // the name stay visible on one line.
                        Text(
                            text = peer.name,
                            modifier = androidx.compose.ui.Modifier.weight(1f),
                            style = AppTypography.body().copy(fontWeight = FontWeight.SemiBold),
                            color = theme.textPrimary,
                            maxLines = 1,
                            overflow = TextOverflow.MiddleEllipsis,
                        )
                        // The spinner marks only the peer whose id equals sendingTo.
                        if (sendingTo == peer.id) {
                            CircularProgressIndicator(
                                modifier = androidx.compose.ui.Modifier.size(14.dp),
                                color = theme.accentSolid,
                                strokeWidth = 2.dp,
                            )
                        }
                    }
                }
            }
            // Shown whether peers were found or not.
            Text(
                text = "Only a RenleVo that is open on this network shows up here.",
                modifier = androidx.compose.ui.Modifier.padding(
                    start = Dimens.inset,
                    end = Dimens.inset,
                    bottom = Dimens.small,
                ),
                style = AppTypography.caption(),
                color = theme.textSecondary,
            )
        }
    }
}

/**
 * Draws one output row. Selection changes the background, the icon, the icon tint and the label
 * colour. A null onClick dims the row and leaves it without a handler, and saved adds a trailing
 * tag.
 */
@Composable
private fun DeviceRow(
    icon: ImageVector,
    label: String,
    detail: String?,
    saved: Boolean,
    selected: Boolean,
    onClick: (() -> Unit)?,
) {
    val theme = AppTheme.colors()
    Row(
        modifier = androidx.compose.ui.Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppShapes.controlRadius))
            .background(if (selected) theme.chrome else Color.Transparent)
            .alpha(if (onClick == null) 0.55f else 1f)
            .let { if (onClick != null) it.withContentDescription(onClick) else it }
            .padding(horizontal = Dimens.inset, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.inset),
    ) {
        // Every selected row shows the connected-cast icon in the accent tint, whatever icon the
        // caller passed.
        Icon(
            imageVector = if (selected) castConnectedIcon else icon,
            contentDescription = null,
            modifier = androidx.compose.ui.Modifier.size(18.dp),
            tint = if (selected) theme.accentSolid else theme.textBody,
        )
        // The weighted column takes the spare width so the Saved tag stays at the right end.
        Column(modifier = androidx.compose.ui.Modifier.weight(1f)) {
            Text(
                text = label,
                style = AppTypography.body(),
                color = if (selected) theme.textPrimary else theme.textBody,
            )
            // With a null detail the row is a single line. The jukebox and speaker rows always
            // pass text; only "This device" passes null.
            if (detail != null) {
                Text(
                    text = detail,
                    style = AppTypography.caption(),
                    color = theme.textSecondary,
                )
            }
        }
        // Purely a label. Being saved does not affect whether the row can be picked.
        if (saved) {
            Text(
                text = "Saved",
                style = AppTypography.caption(),
                color = theme.textSecondary,
            )
        }
    }
}

fun castIcon(): ImageVector = castIcon
fun castConnectedIcon(): ImageVector = castConnectedIcon

/**
 * Prints a line tagged with source to standard output, then calls open. For example, source "bar"
 * prints "[output/bar] pressed, opening the picker".
 */
fun openOutputPicker(source: String, open: () -> Unit) {
    println("[output/$source] pressed, opening the picker")
    open()
}

/** The Add by address field's states, as [CastAddressSubmitter] reads and writes them. */
internal object CastPicker {
    /**
     * Returns the current field text as it stands, without trimming.
     */
    fun getAddress(state: MutableState<String>): String = state.value

    /**
     * Writing an empty string here also brings back the placeholder in the field.
     */
    fun setAddress(state: MutableState<String>, address: String) {
        state.value = address
    }

    /**
     * While this is true, the Add label reads "Adding…" and further presses are ignored.
     */
    fun setAdding(state: MutableState<Boolean>, adding: Boolean) {
        state.value = adding
    }

    /**
     * True switches the caption under the field to the error message in the destructive colour;
     * the next edit clears it again.
     */
    fun setNotFound(state: MutableState<Boolean>, notFound: Boolean) {
        state.value = notFound
    }
}
