package app.renlevo.desktop.tui

import app.renlevo.android.model.InstallationIdHolder
import app.renlevo.android.model.SetupWizardActions
import app.renlevo.android.model.SetupWizardState
import app.renlevo.android.model.Track
import app.renlevo.desktop.DesktopViewModel
import app.renlevo.desktop.scenes.TimeRange
import app.renlevo.desktop.tui.ArtGrid
import app.renlevo.desktop.tui.EntryKind
import com.googlecode.lanterna.TextColor
import java.util.HashMap
import java.util.Locale

class TuiController(
    private val app: DesktopViewModel,
) {

    // ---- Overlays ----------------------------------------------------------

    /** A modal/transient view painted over (or instead of) the main layout. */
    private sealed interface Overlay {
        /** The main browsing view. */
        data object Browse : Overlay
        /** The setup wizard. */
        data object Wizard : Overlay
        /** A rating prompt. */
        data object RatePrompt : Overlay
        /** A search input with its typed [value] and [cursor] position. */
        data class SearchPanel(val value: String, val cursor: Int = 0) : Overlay
        /** A text-input prompt; [kind] decides how the result is used. */
        data class Prompt(
            val kind: PromptKind,
            val label: String,
            val value: String,
            val masked: Boolean = false,
        ) : Overlay {
            enum class PromptKind { SEARCH, FILTER }
        }
        /** The pairing screen. */
        data object Pairing : Overlay
        /** Key help overlay. */
        data object Help : Overlay
    }

    /** Four lines of text describing one entry; [cover] and [subtitle] are optional. */
    private data class Quad(
        val cover: String?,
        val title: String,
        val subtitle: String?,
        val detail: String,
    )

    // ---- Controller state --------------------------------------------------

    private var theme: ThemeColors = ThemeColors()
    private var focusedPane: Pane = Pane.BROWSER
    private val toggleStates = HashMap<String, Boolean>()
    /**
     * Null means no range is selected, so no label is upper-cased.
     */
    private var selectedRange: TimeRange? = null
    private var overlay: Overlay? = Overlay.Browse

    // ---- Drawing helpers ---------------------------------------------------

    /** Paints the cells of [art] row by row, shifted by [offset] and clipped to [width]. */
    private fun drawArt(column: Layout.Column, width: Int, canvas: Canvas2, art: ArtGrid?, offset: Int) {
        art?.rows?.forEachIndexed { y, row ->
            row.forEachIndexed { col, cell ->
                val x = column.x + col + offset
                // Cells shifted left of column 0 or at or past width are dropped, so a negative
                // offset clips the art's left edge.
                if (x >= 0 && x < width) {
                    // A cell without its own background takes the theme background.
                    canvas.putText(x, y, cell.glyph.toString(), cell.foreground, cell.background ?: theme.background)
                }
            }
        }
    }

    /** Draws [text] horizontally centred on row [y], shortened to fit [width]; skipped below the viewport or when empty. */
    private fun drawCentered(
        viewport: Viewport, canvas: Canvas2, width: Int, y: Int,
        text: String, color: TextColor, bold: Boolean = false,
    ) {
        // Rows at or past the viewport height are skipped, and so is empty text.
        if (y < viewport.height && text.isNotEmpty()) {
            val clipped = canvas.truncate(text, width - 2)
            // Centring uses the measured width of the clipped text, not the original.
            canvas.putText(Layout.centered(width, canvas.textWidth(clipped)), y, clipped, color, bold = bold)
        }
    }

    /** The label of [range], upper-cased when it is the selected one. */
    private fun timeRangeLabel(range: TimeRange): CharSequence =
        if (range == selectedRange) range.label.uppercase(Locale.ROOT) else range.label

    // ---- Setup wizard steps ------------------------------------------------

    private fun advanceWizard(state: SetupWizardState): SetupWizardState =
        SetupWizardActions.advance(state)

    /**
     * Passes the current installation id; registerWizardDefault uses the overload without one.
     */
    private fun registerWizard(state: SetupWizardState): SetupWizardState =
        SetupWizardActions.register(state, InstallationIdHolder.current())

    private fun registerWizardDefault(state: SetupWizardState): SetupWizardState =
        SetupWizardActions.register(state)

    private fun advanceWizardOnSubmit(state: SetupWizardState): SetupWizardState =
        SetupWizardActions.advance(state)

    // ---- Playback helpers --------------------------------------------------

    /** Moves focus to the up-next pane when it is shown, then scrolls it to [index]. */
    private fun focusUpNext(index: Int) {
        // Focus moves only when the current layout includes the up-next pane, so a hidden pane
        // never receives focus.
        if (buildLayout().panes.contains(Pane.UP_NEXT)) {
            focusedPane = Pane.UP_NEXT
        }
        // Scrolling happens even when focus stays put, so the up-next position is kept either way.
        scrollUpNext(index)
    }

    private fun playAlbum(item: ListItem, tracks: List<Track>) {
        app.playTracks(tracks)
        // item must be an AlbumRow, or the cast throws ClassCastException.
        showStatus(
            "Playing " + (item as ListItem.AlbumRow).album.name + ", " + tracks.size + " songs",
            EntryKind.PLAYBACK,
        )
    }

    private fun playPlaylist(item: ListItem, tracks: List<Track>) {
        app.playTracks(tracks)
        // item must be a PlaylistRow, or the cast throws ClassCastException.
        showStatus(
            "Playing " + (item as ListItem.PlaylistRow).playlist.name + ", " + tracks.size + " songs",
            EntryKind.PLAYBACK,
        )
    }

    private fun enqueue(queue: Boolean, tracks: List<Track>) {
        // Tracks pass through prepareTracks before being queued; queue is forwarded unchanged.
        enqueueTracks(app.prepareTracks(tracks), queue)
    }

    private fun download(tracks: List<Track>) {
        downloadTracks(tracks)
    }

    /** Records the playlist's track ids before downloading its tracks. */
    private fun downloadPlaylist(item: ListItem, tracks: List<Track>) {
        val ids = tracks.map { it.id }
        // The same id list is stored in both stores, keyed by the playlist id, before any download
        // starts.
        app.playlistTracks.store((item as ListItem.PlaylistRow).playlist.id, ids)
        // The cast above smart-casts item, so playlist is read here without casting again.
        app.offlinePlaylists.store(item.playlist.id, ids)
        downloadTracks(tracks)
    }
}
