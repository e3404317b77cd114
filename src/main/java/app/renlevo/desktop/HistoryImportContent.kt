/*
 * Shows the import panel for listening history and drives an importer from it. The importer comes
 * from the view model, and a new one is made only when the signed-in API changes. Its state flow
 * decides what appears below the guide: a progress line for the current phase, the plan summary
 * with three switches, and the result line. Choose File and From Last.fm each launch a read in the
 * composition's scope, and Import launches send.
 */
package app.renlevo.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.renlevo.android.api.importer.ImportProgress
import app.renlevo.android.model.historyimport.ImportSource
import app.renlevo.android.model.historyimport.ImportStatus
import app.renlevo.desktop.scenes.HistoryImportSource
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.launch

/**
 * Settings, Library & Data, Import Listening History: how to get a YouTube Music export, Choose File
 * (its watch-history.json or the Takeout zip) or the linked Last.fm account, what of it matches the
 * library, and Import, which adds the plays, favorites and playlists that the switches keep on.
 */
@Composable
internal fun HistoryImportContent(vm: DesktopViewModel) {
    val colors = DesktopThemeColors.colors
    val scope = rememberCoroutineScope()
    // When historyImporter gives null, the whole panel is replaced by the sign-in hint and nothing
    // below runs.
    val importer = remember(vm.currentApi) { vm.historyImporter() }
        ?: return Text("Sign in to a server to import your listening history.", color = colors.textSecondary, style = AppTypography.body)
    val state by importer.state.collectAsState()
    val accounts by vm.enrichment.collectAsState()
    val line: @Composable (String) -> Unit = { Text(it, color = colors.textSecondary, style = AppTypography.body) }
    val action: @Composable (String, () -> Unit) -> Unit = { text, onClick ->
        Text(text, color = colors.accentSolid, style = AppTypography.body, modifier = Modifier.tileClickable(onClick).padding(end = Dimens.medium))
    }
    Column {
        // forSource must have a guide for YOUTUBE_MUSIC, because the !! throws during composition
        // on null.
        val guide = HistoryImportSource.forSource(ImportSource.YOUTUBE_MUSIC)!!
        line(guide.title)
        guide.steps.forEachIndexed { i, step -> line("${i + 1}. $step") }
        guide.note?.let { line(it) }
        Row {
            // The file dialog is modal and blocks until it closes. A cancel gives null, so no read
            // is launched. The Last.fm action exists only while an account name is known.
            action("Choose File…") { chooseHistoryFile()?.let { scope.launch { importer.readFile(it) } } }
            if (accounts.lastFmUsername != null) action("From Last.fm (${accounts.lastFmUsername})") { scope.launch { importer.readLastFm() } }
        }
        // Page progress prints only until a report exists, so a finished Last.fm read shows its
        // summary and not its last page. Any phase not listed prints nothing.
        when (val phase = state.phase) {
            ImportProgress.Reading -> line("Reading the export…")
            ImportProgress.Planning -> line("Matching it with your library…")
            is ImportProgress.PageProgress -> if (state.report == null) line("Reading Last.fm, page ${phase.page} of ${phase.pages}…")
            is ImportProgress.Sending -> line("Adding plays: ${phase.sent} of ${phase.total}…")
            ImportProgress.Cancelled -> line("Stopped.")
            else -> {}
        }
        // The enum name becomes readable text, lowercased with underscores turned into spaces, so
        // A_B reads "a b".
        state.problem?.let { line("Nothing can be imported from that: ${it.name.lowercase().replace('_', ' ')}.") }
        val report = state.report
        // A problem hides the summary and the switches even when an earlier report is still set.
        if (report != null && state.problem == null) {
            val plan = report.plan
            line("${plan.totalPlays} plays read, ${plan.matchedPlays} of them in your library (${plan.matchPercent} %): ${plan.toSend.size} to add, " +
                "${plan.alreadyImported} imported before, ${plan.alreadyOnServer} already on the server, ${plan.duplicatesInExport} repeated.")
            (report.plays as? ImportStatus.Unavailable)?.let { line("Plays can't be added to this server: ${it.why.name.lowercase().replace('_', ' ')}.") }
            // At most five unmatched entries are listed, in the plan's order.
            plan.unmatched.take(5).forEach { line("Not in your library: ${it.title} · ${it.artist} (${it.plays} plays)") }
            line("${report.likedSongsMatched} of ${report.likedSongsTotal} liked songs found; ${report.totalToStar()} to favorite. ${report.playlistsToCreate.size} playlists to make.")
            val toggle: @Composable (String, Boolean, (Boolean) -> Unit) -> Unit = { title, on, change ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(title, color = colors.textPrimary, style = AppTypography.body, modifier = Modifier.padding(end = Dimens.small))
                    Switch(on, change)
                }
            }
            toggle("Plays", state.sendPlays) { importer.toggle(plays = it) }
            toggle("Favorites", state.sendLikes) { importer.toggle(likes = it) }
            toggle("Playlists", state.sendPlaylists) { importer.toggle(playlists = it) }
            // The Import action is hidden while plays are being sent, so no second send can be
            // started from here during a send.
            if (state.phase !is ImportProgress.Sending) action("Import") { scope.launch { importer.send() } }
        }
        state.result?.let {
            line("Added ${it.playsAdded} plays, ${it.totalLikes} favorites and ${it.playlistsCreated} playlists" + if (it.failed) "; some were refused." else ".")
        }
    }
}

/** The export to import: a watch-history.json or the zip it came in; null on cancel. */
private fun chooseHistoryFile(): File? {
    // The filter limits the dialog to .json and .zip extensions. A null parent means the dialog
    // has no owner window.
    val chooser = JFileChooser().apply {
        dialogTitle = "Import Listening History"
        fileFilter = FileNameExtensionFilter("Listening history (*.json, *.zip)", "json", "zip")
    }
    // Any return other than APPROVE_OPTION gives null, whether the user cancelled or the dialog
    // failed.
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return null
    return chooser.selectedFile
}
