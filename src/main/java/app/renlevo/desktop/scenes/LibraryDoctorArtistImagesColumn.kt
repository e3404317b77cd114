/*
 * Builds the Library Doctor panel that lists artists missing a picture, shows the picture proposed
 * for each, and lets the user write one or all of them. The outer column reads the worker's state
 * flows and the write gate's sheet, turns them into a single busy flag and a pending list, and
 * passes these to a lazy list of per-artist rows. Each row reads the same worker flows again, so
 * its state is always current, and starts writes through the doctor's syncItems from its own
 * coroutine scope. Thumbnail fetches each proposed picture on its own, keyed by its URL.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.librarydoctor.ArtistImageState
import app.renlevo.android.api.librarydoctor.ArtistLookupResult
import app.renlevo.android.api.librarydoctor.LibraryDoctorArtistImageCandidate
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.onPress
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import app.renlevo.desktop.librarydoctor.StatusMessages
import java.nio.file.Path
import kotlinx.coroutines.launch

/**
 * Top-level panel; hasFolder picks between the scan controls and a folder prompt, and onOpenFolder
 * is handed down to the rows, which call it with the Deezer link.
 */
@Composable
fun LibraryDoctorArtistImagesColumn(doctor: LibraryDoctorState, hasFolder: Boolean, chooseFolder: () -> Path?, onOpenFolder: (String) -> Unit) {
    val colors = DesktopThemeColors.colors
    val vm = doctor.worker
    // Each collectAsState subscribes to a worker flow, so any change recomposes the whole panel.
    val scanning by vm.scanning.collectAsState()
    val progress by vm.progress.collectAsState()
    val report by vm.result.collectAsState()
    val message by vm.error.collectAsState()
    val fetching by vm.processedIds.collectAsState()
    val ignored by vm.ignoredIds.collectAsState()
    val written by vm.skippedIds.collectAsState()
    val doctorState by doctor.writeGate.sheet.collectAsState()
    val scope = rememberCoroutineScope()
    // Any single source makes the panel busy. For example, with no scan running and one id in
    // processedIds, busy is true and both the Find and Write All buttons are disabled.
    val busy = scanning || (fetching.isNotEmpty()) || doctorState.isBusy
    // The pending list is read again only when report, ignored or written changes, so Write All's
    // count and its list update after a Skip, an Undo or a write.
    val pending = remember(report, ignored, written) { vm.pendingEntries }
    // The lock only disables writing; scanning and the report still work while it is set.
    val writeLocked = doctor.writeGate.isLocked
    Column(modifier = Modifier.fillMaxSize().testTag("libraryDoctorArtistImages"), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(Dimens.spacing.medium)) {
        Text(text = "Finds the artists whose folder has no artist image, or only a placeholder such as the Last.fm star, and proposes a picture from Deezer for each. After you press Use This or Write All, RenleVo saves it as artist.jpg in the artist's folder, where Navidrome reads it first, and asks your server to scan. Nothing else is changed.", color = colors.textPrimary, style = AppTypography.typography.caption)
        Text(text = "Sends the name of each artist without an image to Deezer, one artist at a time. Nothing else, and nothing is written until you choose it.", color = colors.textSecondary, style = AppTypography.typography.body)
        // The scan controls appear only when a folder is known. Otherwise the folder prompt
        // appears only if the store reports ready, and if neither holds the panel shows just the
        // two description texts.
        if (hasFolder) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.spacing.small)) {
                Tooltip(text = "Sends the name of each artist without an image to Deezer, one artist at a time. Nothing else, and nothing is written until you choose it.") {
                    // The scan runs in the composition's scope and is cancelled if the panel
                    // leaves composition. The button also stays disabled while stopCheck returns
                    // true.
                    RenleVoButton(text = "Find Missing Artist Images\u2026", variant = ButtonVariant.PRIMARY, onClick = {
                        scope.launch { doctor.sync() }
                    }, enabled = !busy && !doctor.stopCheck())
                }
                // Write All only makes sense after a report exists; it is disabled when the
                // pending list is empty, the panel is busy or writing is locked.
                if (report != null) {
                    Tooltip(text = "Saves the proposed picture as artist.jpg for every artist listed here that you did not skip.") {
                        RenleVoButton(text = StatusMessages.writeAllLabel(pending.size), variant = ButtonVariant.SECONDARY, onClick = {
                            scope.launch { doctor.syncItems(pending) }
                        }, enabled = !busy && pending.isNotEmpty() && !writeLocked && !doctor.stopCheck())
                    }
                }
                // A running scan shows progress and Cancel. While only writes are running there is
                // no Cancel, just a spinner.
                if (scanning) {
                    CircularProgressIndicator(modifier = Modifier.size(14.dp), color = colors.accentSolid, strokeWidth = 2.dp)
                    Text(text = StatusMessages.progressLabel(progress), color = colors.textSecondary, style = AppTypography.typography.body)
                    RenleVoButton(text = "Cancel", variant = ButtonVariant.SECONDARY, onClick = vm::cancelScan)
                } else if (fetching.isNotEmpty()) {
                    CircularProgressIndicator(modifier = Modifier.size(14.dp), color = colors.accentSolid, strokeWidth = 2.dp)
                }
            }
        } else if (doctor.store.isReady()) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.spacing.small)) {
                Text(text = "Choose your music folder to find missing artist images.", color = colors.textSecondary, style = AppTypography.typography.body)
                // If the chooser returns null, which presumably means it was dismissed, the root
                // is left unchanged.
                RenleVoButton(text = "Choose Music Folder", variant = ButtonVariant.SECONDARY, onClick = {
                    chooseFolder()?.let { doctor.store.setRoot(it) }
                })
            }
        }
        if (message != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(imageVector = Icons.Filled.Warning, contentDescription = null, modifier = Modifier.size(14.dp), tint = colors.statusWarn)
                // message is a delegated state property, so Kotlin cannot smart-cast it after the
                // null check and the !! is required.
                Text(text = message!!, color = colors.statusWarn, style = AppTypography.typography.body)
            }
        }
        if (report != null) {
            Text(text = StatusMessages.stateSummary(report!!), color = colors.textSecondary, style = AppTypography.typography.body)
            // The purchase notice appears only when locking actually blocks something, that is,
            // when at least one entry is waiting to be written.
            if (writeLocked && pending.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.spacing.small)) {
                    Text(text = "Writing a Library Doctor fix is a one-time purchase. The check, the report and Copy to Navidrome stay free.", color = colors.textSecondary, style = AppTypography.typography.body, modifier = Modifier.weight(1f))
                    RenleVoButton(text = "Options", variant = ButtonVariant.SECONDARY, onClick = doctor::openOptions)
                }
            }
            // weight(1f) gives the list the height left in the column after the header rows, so it
            // scrolls on its own.
            ArtistImageRows(doctor = doctor, report = report!!, busy = busy, writeLocked = writeLocked, onOpenFolder = onOpenFolder, modifier = Modifier.weight(1f).fillMaxWidth())
        }
    }
}

/**
 * Lists the proposal rows first, then one collapsible block for the artists that cannot be
 * written.
 */
@Composable
private fun ArtistImageRows(doctor: LibraryDoctorState, report: ArtistImageState, busy: Boolean, writeLocked: Boolean, onOpenFolder: (String) -> Unit, modifier: Modifier) {
    val colors = DesktopThemeColors.colors
    // The expanded flag lives only in composition, so it resets to collapsed whenever this list
    // leaves and re-enters composition.
    var unfixableExpanded by remember { mutableStateOf(false) }
    LazyColumn(modifier = modifier, verticalArrangement = Arrangement.spacedBy(Dimens.spacing.medium)) {
        // artistId is the item key, so each candidate's id must be unique in the list; keys also
        // keep each row's remembered state attached to its artist when the list changes.
        items(report.items, key = { it.artistId }) { candidate ->
            ArtistImageRow(doctor = doctor, candidate = candidate, busy = busy, locked = writeLocked, onOpenFolder = onOpenFolder)
        }
        if (report.unfixable.isNotEmpty()) {
            // A fixed string key keeps the block's identity stable while the rows above it change.
            item(key = "unfixable") {
                Column(verticalArrangement = Arrangement.spacedBy(Dimens.spacing.medium), modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(colors.elevated).padding(Dimens.spacing.medium)) {
                    // A press anywhere on the header row toggles the block, and the arrow icon
                    // follows the flag.
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.onPress { unfixableExpanded = !unfixableExpanded }) {
                        Icon(imageVector = if (unfixableExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.textSecondary)
                        Text(text = StatusMessages.notWrittenLabel(report.unfixable.size), color = colors.textPrimary, style = AppTypography.typography.body, fontWeight = FontWeight.SemiBold)
                    }
                    if (unfixableExpanded) {
                        for (item in report.unfixable) {
                            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(text = item.artistName, color = colors.textPrimary, style = AppTypography.typography.body, fontWeight = FontWeight.SemiBold)
                                // Each entry shows why it cannot be written: its status and its
                                // refusal, separated by a middle dot.
                                Text(text = "${StatusMessages.statusLabel(item.status)} \u00B7 ${StatusMessages.refusalLabel(item.refusal)}", color = colors.textSecondary, style = AppTypography.typography.body)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One row per candidate: thumbnail, name, status and folder, the lookup outcome, then an action
 * area chosen from this row's own state.
 */
@Composable
private fun ArtistImageRow(doctor: LibraryDoctorState, candidate: LibraryDoctorArtistImageCandidate, busy: Boolean, locked: Boolean, onOpenFolder: (String) -> Unit) {
    val colors = DesktopThemeColors.colors
    val vm = doctor.worker
    val ignored by vm.ignoredIds.collectAsState()
    val written by vm.skippedIds.collectAsState()
    val fetching by vm.processedIds.collectAsState()
    // A text found under this artist's id in renamedTracks is shown as a warning line below the
    // lookup outcome.
    val lookup by vm.renamedTracks.collectAsState()
    val scope = rememberCoroutineScope()
    val key = candidate.artistId
    val skipped = ignored.contains(key)
    // Skipped rows are dimmed to 55% opacity but stay in the list, so Undo is still reachable.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.spacing.xsmall), modifier = Modifier.fillMaxWidth().alpha(if (skipped) 0.55f else 1.0f).clip(RoundedCornerShape(8.dp)).background(colors.elevated).padding(Dimens.spacing.medium)) {
        Thumbnail(doctor, candidate)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
            Text(text = candidate.artistName, color = colors.textPrimary, style = AppTypography.typography.caption, fontWeight = FontWeight.SemiBold)
            Text(text = "${StatusMessages.statusLabel(candidate.status)} \u00B7 ${candidate.folder}", color = colors.textSecondary, style = AppTypography.typography.body, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The when covers all four lookup outcomes, and only Found offers a name, a fan count
            // and possibly a link.
            when (val p = candidate.proposal) {
                is ArtistLookupResult.Found -> Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    Text(text = StatusMessages.deezerArtistLabel(p.artist.name, p.artist.fans), color = colors.textSecondary, style = AppTypography.typography.body)
                    // Open appears only when the found artist has a link, and the link goes to
                    // onOpenFolder unchanged.
                    p.artist.link?.let { link ->
                        Text(text = "Open", color = colors.accentSolid, style = AppTypography.typography.body, modifier = Modifier.onPress { onOpenFolder(link) })
                    }
                }
                ArtistLookupResult.NotFound -> Text(text = "Deezer has no artist by exactly this name with a picture.", color = colors.textSecondary, style = AppTypography.typography.body)
                ArtistLookupResult.LookupFailed -> Text(text = "Deezer did not answer. Try again later.", color = colors.textSecondary, style = AppTypography.typography.body)
                ArtistLookupResult.NotAsked -> Text(text = "Not looked up on Deezer.", color = colors.textSecondary, style = AppTypography.typography.body)
            }
            lookup[key]?.let { Text(text = it, color = colors.statusWarn, style = AppTypography.typography.body) }
        }
        // The checks run in order: written wins over in-progress, and in-progress wins over the
        // buttons. A row whose lookup did not return Found gets no action at all.
        if (written.contains(key)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Icon(imageVector = Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(14.dp), tint = colors.statusGood)
                Text(text = "Written", color = colors.statusGood, style = AppTypography.typography.body)
            }
        } else if (fetching.contains(key)) {
            CircularProgressIndicator(modifier = Modifier.size(14.dp), color = colors.accentSolid, strokeWidth = 2.dp)
        } else if (candidate.proposal is ArtistLookupResult.Found) {
            // Skip and Undo only change the ignored set. They stay enabled while busy or locked,
            // because they write nothing.
            if (skipped) {
                RenleVoButton(text = "Undo", variant = ButtonVariant.SECONDARY, onClick = { vm.unignoreTrack(key) })
            } else {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Dimens.spacing.small)) {
                    Tooltip(text = "This is not the right artist. Write All leaves it out.") {
                        RenleVoButton(text = "Skip", variant = ButtonVariant.SECONDARY, onClick = { vm.ignoreTrack(key) })
                    }
                    Tooltip(text = "Saves this picture as artist.jpg in the artist's folder.") {
                        // Writes just this candidate through the same path as Write All, with a
                        // one-element list.
                        RenleVoButton(text = "Use This", variant = ButtonVariant.SECONDARY, onClick = {
                            scope.launch { doctor.syncItems(listOf(candidate)) }
                        }, enabled = !busy && !locked && !doctor.stopCheck())
                    }
                }
            }
        }
    }
}

/**
 * Draws a 64 dp thumbnail of the proposed picture, or a person icon when there is nothing to show.
 */
@Composable
private fun Thumbnail(doctor: LibraryDoctorState, candidate: LibraryDoctorArtistImageCandidate) {
    val colors = DesktopThemeColors.colors
    // Only a Found proposal has a URL; any other outcome leaves url null.
    val url = (candidate.proposal as? ArtistLookupResult.Found)?.artist?.pictureMedium
    // Downloads and decodes the proposed picture again whenever its URL changes.
    val image by produceState<ImageBitmap?>(initialValue = null, url) {
        // With a null URL no download is started, and the result comes from readBitmap alone.
        value = readBitmap(url?.let { doctor.downloadBytes(it) })
    }
    Box(modifier = Modifier.size(64.dp).clip(RoundedCornerShape(6.dp)).background(colors.focused), contentAlignment = Alignment.Center) {
        // If the URL is set but no bitmap is ready yet or decoding gave none, the box stays empty
        // on its background color.
        if (image != null) {
            Image(bitmap = image!!, contentDescription = "Picture proposed by Deezer", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else if (url == null) {
            Icon(imageVector = Icons.Filled.Person, contentDescription = null, modifier = Modifier.size(24.dp), tint = colors.textTertiary)
        }
    }
}
