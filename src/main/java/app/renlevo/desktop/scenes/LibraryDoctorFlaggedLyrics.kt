/*
 * Renders the desktop list of songs whose lyrics were flagged, reading flags, per-track statuses
 * and a message from the catalogue in LibraryDoctorState as Compose state. FlaggedLyricsSection
 * flushes pending flag sync once on entry, hides itself when there is nothing to show, and hands
 * each flag to FlaggedRow along with that track's status, looked up by trackId. FlaggedRow starts
 * a verify in a coroutine and passes the result to the write gate for review only when it gets a
 * candidate. The status drives the spinner, which buttons are enabled, and the caption under each
 * row.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.LyricFlagSync
import app.renlevo.android.model.LyricsFlag
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.librarydoctor.LibraryDoctor
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import app.renlevo.desktop.librarydoctor.LyricsFixTexts
import kotlinx.coroutines.launch

@Composable
fun FlaggedLyricsSection(libraryDoctorState: LibraryDoctorState, enabled: Boolean, locked: Boolean) {
  val libraryDoctor = libraryDoctorState.catalogue
  // collectAsState subscribes to these flows, so the section recomposes whenever the flags, the
  // statuses or the message change.
  val flags = libraryDoctor.flags.collectAsState()
  val statuses = libraryDoctor.statuses.collectAsState()
  val errorMessage = libraryDoctor.errorMessages.collectAsState()
  // Keyed on Unit, so the flush runs once when the section enters composition and not again on
  // later recompositions.
  LaunchedEffect(Unit) {
    LyricFlagSync.flushPending()
  }
  // Nothing to show without flags or a message.
  if (readFlags(flags).isEmpty() && readMessage(errorMessage) == null) {
    return
  }
  val colors = DesktopThemeColors.colors
  Column(verticalArrangement = Arrangement.spacedBy(Dimens.medium)) {
    // One-pixel line in the focused colour, drawn above the heading.
    Box(Modifier.fillMaxWidth().height(1.dp).background(colors.focused))
    // The heading text comes from the number of flags currently held.
    Text(LyricsFixTexts.flaggedLabel(readFlags(flags).size), color = colors.textPrimary, style = AppTypography.title)
    Text("Songs whose lyrics you flagged as wrong from a song's menu on any of your devices. Find Again asks lrclib.net for the song and shows what it found before anything is written. Flags are kept in the private playlist RenleVo · Flagged lyrics on your server.", color = colors.textSecondary, style = AppTypography.body)
    val message = readMessage(errorMessage)
    if (message != null) {
      Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        Icon(Icons.Filled.CheckCircle, null, Modifier.size(14.dp), tint = colors.statusGood)
        Text(message, color = colors.textPrimary, style = AppTypography.body)
      }
    }

    for (flag in readFlags(flags)) {
      // A flag whose trackId has no entry in the status map gets null, so its row shows no spinner
      // and no caption.
      FlaggedRow(libraryDoctorState, libraryDoctor, flag, readTrackStates(statuses)[flag.trackId], enabled, locked)
    }
  }
}

/**
 * These readers return State.value; because they are called during composition, the read is
 * tracked and a change to the value triggers recomposition.
 */
private fun readFlags(flags: State<List<LyricsFlag>>): List<LyricsFlag> {
  return flags.value
}

private fun readTrackStates(statuses: State<Map<String, LibraryDoctor.State>>): Map<String, LibraryDoctor.State> {
  return statuses.value
}

private fun readMessage(errorMessage: State<String?>): String? {
  return errorMessage.value
}

@Composable
private fun FlaggedRow(libraryDoctorState: LibraryDoctorState, libraryDoctor: LibraryDoctor, flag: LyricsFlag, status: LibraryDoctor.State?, enabled: Boolean, locked: Boolean) {
  val colors = DesktopThemeColors.colors
  val scope = rememberCoroutineScope()
  // Only Finding and Verifying count as busy; a Message status or a null status leaves the row
  // idle.
  val busy = status == LibraryDoctor.State.Finding || status == LibraryDoctor.State.Verifying
  Column(Modifier.padding(vertical = 2.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
    Row(horizontalArrangement = Arrangement.spacedBy(Dimens.medium), verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f)) {
        Text(flag.title, color = colors.textPrimary, overflow = TextOverflow.Ellipsis, maxLines = 1, style = AppTypography.title)
        // Empty parts are dropped before joining, so artist "A" with no album shows "A" rather
        // than "A · ".
        Text(listOf(flag.artist, flag.album ?: "").filter { it.isNotEmpty() }.joinToString(" · "), color = colors.textSecondary, overflow = TextOverflow.Ellipsis, maxLines = 1, style = AppTypography.caption)
      }
      if (busy) {
        CircularProgressIndicator(Modifier.size(14.dp), color = colors.accentSolid, strokeWidth = 2.dp)
      }
      Tooltip("Sends the title, artist, album and length of this song to lrclib.net. Nothing is written without your review.") {
        RenleVoButton(
          "Find Again",
          ButtonVariant.SECONDARY,
          {
            scope.launch {
              // A null result ends the coroutine quietly, and no review opens; writing happens
              // only through the write gate after review.
              val candidate = libraryDoctor.verify(flag, libraryDoctorState.store) ?: return@launch
              libraryDoctorState.writeGate.showTrackFix(candidate, LyricsFixTexts.writeSteps(candidate))
            }
          },
          enabled && !libraryDoctor.isBusy && status != LibraryDoctor.State.Verifying && !locked && !libraryDoctorState.stopCheck()
        )
      }
      // Remove Flag is blocked only while this row is busy; the enabled and locked flags do not
      // affect it.
      RenleVoButton("Remove Flag", ButtonVariant.SECONDARY, { libraryDoctor.dismiss(flag.trackId) }, !busy)
    }
    when (status) {
      // Each status maps to at most one caption line; a Message uses the warning tint when its
      // warning field is set.
      LibraryDoctor.State.Finding -> Text("Asking lrclib.net…", color = colors.textSecondary, style = AppTypography.caption)
      LibraryDoctor.State.Verifying -> Text("Asking your server for the new lyrics…", color = colors.textSecondary, style = AppTypography.caption)
      is LibraryDoctor.State.Message -> Text(status.text, color = if (status.warning) colors.statusWarn else colors.textSecondary, style = AppTypography.caption)
      // With no status, the row shows no caption.
      null -> {}
    }
  }
}
