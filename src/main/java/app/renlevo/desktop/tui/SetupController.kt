/*
 * Builds the controls for each onboarding page whenever the flow asks for them, and turns their
 * actions into outcomes, settings writes or account linking calls. Each page builder reads the
 * settings and account state fresh, so a rebuilt page shows the latest stored values. Settings
 * changes go through update, which writes the store in a coroutine on the given scope, so the
 * stored value changes only after the action has returned. Account linking keeps a few local flags
 * and field texts that decide which branch of controls the next build shows, and reset clears the
 * flags and token. The last page lists features whose actions open a tab, jump back to a page or
 * open an address.
 */
package app.renlevo.desktop.tui

import app.renlevo.android.model.HighlightMode
import app.renlevo.android.model.Bitrate
import app.renlevo.desktop.scenes.TransitionKind
import app.renlevo.desktop.ui.artworkAnimationDetail
import app.renlevo.desktop.scenes.SetupPage
import app.renlevo.desktop.AppController
import app.renlevo.desktop.data.DesktopSettings

import com.googlecode.lanterna.TerminalPosition
import com.googlecode.lanterna.input.KeyStroke

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The onboarding walkthrough: builds the controls of each setup page and carries out what they do.
 */
class SetupController(
    private val repository: AppController,
    private val stateProvider: () -> Theme,
    private val scope: CoroutineScope,
    private val onMessage: (String, MessageLog.EntryKind) -> Unit,
    private val onThemeChanged: (TuiPalette) -> Unit,
) {
    /**
     * The flow gets buildPages as its source of controls, so whatever the builders below return
     * for a page is what that page contains.
     */
    internal val navigator = OnboardingFlow { buildPages(it) }

    /**
     * What the ListenBrainz token field holds. Cleared once the token is accepted or the entry
     * is cancelled.
     */
    private var listenBrainzToken: String = ""

    /** What the ListenBrainz server field holds; null until the field is first shown, which fills it with the kept instance. */
    private var listenBrainzServer: String? = null

    /**
     * True while the ListenBrainz section shows its token field.
     */
    private var listenBrainzAwaitingToken: Boolean = false

    /**
     * True once Last.fm linking has started and waits for the user to approve it in the browser.
     */
    private var lastFmAwaitingApproval: Boolean = false

    /**
     * One entry on the last page: the title and detail become the text of an Action, and the
     * destination decides what openDestination does when it is chosen.
     */
    private data class Discovery(val title: String, val detail: String, val destination: Destination)

    /**
     * Where an entry on the last page leads.
     */
    private enum class Destination { DOWNLOADS, PLAYBACK_SETTINGS, LYRICS_SETTINGS, ROCKBOX_PAGE, MIXES_PLUGIN }

    /**
     * The features listed on the last page.
     */
    private val discoveries = listOf(
        Discovery("Offline and downloads", "Download albums and playlists, then play them anywhere: no signal, no server, and the whole library still in the sidebar.", Destination.DOWNLOADS),
        Discovery("Direct Playback", "A bit-perfect path: the untouched file from your server, with the equalizer, ReplayGain and crossfade out of the way.", Destination.PLAYBACK_SETTINGS),
        Discovery("NaviSyncRock", "Send music from your server to a Rockbox iPod from this app: transcoding, album art and playlists handled, plays sync back.", Destination.ROCKBOX_PAGE),
        Discovery("Lyrics and karaoke", "Synced lyrics with word-by-word karaoke.", Destination.LYRICS_SETTINGS),
        Discovery("RenleVo Mixes plugin", "A free plugin for your Navidrome server. With it installed, RenleVo lights up personal mix shelves built from your own listening.", Destination.MIXES_PLUGIN),
    )

    /**
     * Runs setup again from the top and drops any half-finished account linking.
     */
    fun reset() {
        navigator.reset()
        // With both flags cleared, the next build of the account controls shows the plain Connect
        // branches again; the server field text is left as it was.
        lastFmAwaitingApproval = false
        listenBrainzAwaitingToken = false
        listenBrainzToken = ""
    }

    /**
     * The controller adds nothing to key handling; the flow's outcome goes straight back to the
     * caller.
     */
    fun handleKey(stroke: KeyStroke): OnboardingFlow.Outcome = navigator.handleKey(stroke)

    /**
     * The title is worked out from the current step and the number of last-page entries, so adding
     * a discovery changes what titleFor receives.
     */
    fun draw(canvas: Canvas): TerminalPosition? = SetupScreenRenderer.renderSetup(
        canvas, stateProvider(), navigator, OnboardingFlow.titleFor(navigator.currentStep, discoveries.size),
    )

    /**
     * The controls shown on a page.
     */
    private fun buildPages(page: SetupPage): List<OnboardingFlow.Control> = when (page) {
        SetupPage.WELCOME -> welcomePage()
        SetupPage.SCROBBLING -> scrobblingPage()
        SetupPage.PLAYBACK -> playbackPage()
        SetupPage.LYRICS -> lyricsPage()
        SetupPage.MAKE_IT_YOURS -> themePage()
        SetupPage.SIZE_AND_SHAPE -> badgesPage()
        SetupPage.MOTION_AND_COLOR -> artworkPage()
        // This page gets no controls from this controller.
        SetupPage.IMPORT_HISTORY -> emptyList()
        // Each discovery becomes an Action, and the outcome of that action is whatever
        // openDestination returns for its destination.
        SetupPage.WORTH_KNOWING_ABOUT -> discoveries.map { d ->
            OnboardingFlow.Control.Action(d.title, d.detail) { openDestination(d.destination) }
        }
    }

    // WELCOME

    /**
     * The first line is the server address, empty when no server is configured.
     */
    private fun welcomePage(): List<OnboardingFlow.Control> {
        // A null config gives the empty string, so the first line is blank instead of missing and
        // the other lines keep their positions.
        val serverUrl = repository.serverConfig.value?.baseUrl ?: ""
        return listOf(
            OnboardingFlow.Control.Text(serverUrl),
            OnboardingFlow.Control.Text(
                "A few short pages set up scrobbling, playback quality, lyrics" +
                        " and the look. All of it also lives in Settings.",
            ),
            OnboardingFlow.Control.Text(
                "RenleVo is also on Android, Windows, Linux, and on iPhone," +
                        " iPad, Mac, Apple TV and Apple Watch.",
            ),
            OnboardingFlow.Control.Action("Set up in two minutes") {
                // The action's outcome is whatever advance returns, which moves the walkthrough on
                // to the next page.
                navigator.advance()
            },
            OnboardingFlow.Control.Action("Start listening") {
                // Leaves setup straight away; whoever handles the outcome decides what starting to
                // listen means.
                OnboardingFlow.Outcome.StartListening
            },
            OnboardingFlow.Control.Text(
                "You can run setup later from Settings, About.",
            ),
        )
    }

    // SCROBBLING

    private fun scrobblingPage(): List<OnboardingFlow.Control> {
        // Settings are read once per build, so both favorites toggles show the values as of this
        // build.
        val s = settings()
        val controls = mutableListOf<OnboardingFlow.Control>()
        controls += OnboardingFlow.Control.Text(
            "Link Last.fm or ListenBrainz and every play, on any device," +
                " counts. You can link one, both, or neither.",
        )
        controls += OnboardingFlow.Control.Text(
            "Your plays also count on your Navidrome server, with or without" +
                " these.",
        )

        controls += OnboardingFlow.Control.Heading("Last.fm")
        // These controls change with the linking state, so this part of the page differs from one
        // build to the next.
        controls += lastFmAccountControls()
        controls += OnboardingFlow.Control.Heading("Favorites sync")
        // Each toggle copies only its own field; the write happens later through update.
        controls += OnboardingFlow.Control.Toggle(
            title = "Sync favorites with Last.fm",
            checked = s.syncFavoritesWithLastFm,
        ) { v -> update { it.copy(syncFavoritesWithLastFm = v) } }

        controls += OnboardingFlow.Control.Heading("ListenBrainz")
        controls += listenBrainzAccountControls()
        controls += OnboardingFlow.Control.Heading("Favorites sync")
        controls += OnboardingFlow.Control.Toggle(
            title = "Sync favorites with ListenBrainz",
            checked = s.syncFavoritesWithListenBrainz,
        ) { v -> update { it.copy(syncFavoritesWithListenBrainz = v) } }
        return controls
    }

    /** Last.fm's account: the name signed in and Disconnect, or Connect and the approval step; Settings' Last.fm page shows them too. */
    internal fun lastFmAccountControls(): List<OnboardingFlow.Control> {
        // A snapshot of the account state, taken when the controls are built.
        val enrichment = repository.enrichment.value
        val controls = mutableListOf<OnboardingFlow.Control>()
        val lastFmName = enrichment.lastFmUsername
        // The signed-in name comes first, so once a username is known the approval step is not
        // shown, even if the waiting flag is still set.
        if (lastFmName != null) {
            controls += OnboardingFlow.Control.Text("Signed in as $lastFmName", quiet = false)
            controls += OnboardingFlow.Control.Action("Disconnect") {
                repository.disconnectLastFm()
                // Clearing the flag makes the next build show Connect instead of the approval step
                // for the old attempt.
                lastFmAwaitingApproval = false
                OnboardingFlow.Outcome.None
            }
        } else if (lastFmAwaitingApproval) {
            // The address may still be null; then the page shows only the instruction and the
            // finish button.
            val authUrl = repository.lastFmAuthUrl.value
            controls += OnboardingFlow.Control.Text(
                "Open this address in your browser, approve RenleVo there," +
                        " then come back here and finish.",
                quiet = false,
            )
            if (authUrl != null) {
                controls += OnboardingFlow.Control.Text(authUrl)
            }
            controls += OnboardingFlow.Control.Action("I Approved It, Finish Linking") {
                // Finishing runs in the background and the action returns None at once, so the
                // result only shows up as a message. The flag is cleared only on approval, so a
                // refusal leaves the approval step in place for another try.
                scope.launch {
                    val approved = repository.finishLastFm()
                    if (approved) {
                        lastFmAwaitingApproval = false
                        onMessage("Last.fm connected", MessageLog.EntryKind.ORDINARY)
                    } else {
                        onMessage(
                            "Last.fm has not approved it yet. Approve in the browser," +
                                    " then try again.",
                            MessageLog.EntryKind.TROUBLE,
                        )
                    }
                }
                OnboardingFlow.Outcome.None
            }
        } else {
            controls += OnboardingFlow.Control.Text("Not connected")
            controls += OnboardingFlow.Control.Action("Connect") {
                scope.launch {
                    // True means the approval step has begun: the flag is set inside the
                    // coroutine, so the approval controls appear on a build after the action has
                    // returned. False leaves the flag unset and reports the trouble.
                    val awaiting = repository.connectLastFm()
                    if (awaiting) lastFmAwaitingApproval = true
                    else onMessage(
                        "Last.fm did not answer. Try again in a moment.",
                        MessageLog.EntryKind.TROUBLE,
                    )
                }
                OnboardingFlow.Outcome.None
            }
        }
        return controls
    }

    /** ListenBrainz's account: the name connected and Disconnect, or Connect and the token and server fields; Settings' ListenBrainz page shows them too. */
    internal fun listenBrainzAccountControls(): List<OnboardingFlow.Control> {
        val enrichment = repository.enrichment.value
        val controls = mutableListOf<OnboardingFlow.Control>()
        val listenBrainzName = enrichment.listenBrainzUsername
        // As with Last.fm, a known username wins over the token-entry branch.
        if (listenBrainzName != null) {
            controls += OnboardingFlow.Control.Text("Connected as $listenBrainzName", quiet = false)
            controls += OnboardingFlow.Control.Action("Disconnect") {
                // Only the account is dropped here; the local token and server texts stay as they
                // are.
                repository.disconnectListenBrainz()
                OnboardingFlow.Outcome.None
            }
        } else if (listenBrainzAwaitingToken) {
            controls += OnboardingFlow.Control.Text("Copy your token, then paste it below", quiet = false)
            controls += OnboardingFlow.Control.Text("https://listenbrainz.org/settings/")
            // onChange only stores the text; Connect below reads it.
            controls += OnboardingFlow.Control.TextField(
                label = "Your token",
                placeholder = "Paste your ListenBrainz token",
                value = listenBrainzToken,
                onChange = { v -> listenBrainzToken = v },
            )
            // The server: empty for the public listenbrainz.org, else the address of another instance.
            controls += OnboardingFlow.Control.TextField(
                label = "Server",
                placeholder = "listenbrainz.org, or another server's address",
                value = listenBrainzServer ?: enrichment.listenBrainzInstance.orEmpty().also { listenBrainzServer = it },
                onChange = { v -> listenBrainzServer = v },
            )
            controls += OnboardingFlow.Control.Action("Connect") {
                // The token is trimmed first, so a field with nothing but spaces starts no
                // connection and shows no message.
                val token = listenBrainzToken.trim()
                if (token.isNotEmpty()) scope.launch {
                    // The server text is trimmed, and an empty result is passed as null. For
                    // example, a field holding only spaces sends null, so the connection is asked
                    // for without a server address. A non-null result is a failure message, shown
                    // as trouble.
                    val failure = repository.connectListenBrainz(token, listenBrainzServer?.trim()?.ifEmpty { null })
                    if (failure == null) {
                        // On success the token is wiped and the section leaves token entry, so the
                        // next build shows the connected name. The server text is kept.
                        listenBrainzToken = ""
                        listenBrainzAwaitingToken = false
                        onMessage("ListenBrainz connected", MessageLog.EntryKind.ORDINARY)
                    } else {
                        onMessage(failure, MessageLog.EntryKind.TROUBLE)
                    }
                }
                OnboardingFlow.Outcome.None
            }
            controls += OnboardingFlow.Control.Action("Cancel") {
                // Cancelling drops the typed token but keeps the server text for the next attempt.
                listenBrainzToken = ""
                listenBrainzAwaitingToken = false
                OnboardingFlow.Outcome.None
            }
        } else {
            controls += OnboardingFlow.Control.Text("Not connected")
            // Shows the token field; connecting happens from there.
            controls += OnboardingFlow.Control.Action("Connect") {
                // Only the flag changes here; the fields appear when the page is next built.
                listenBrainzAwaitingToken = true
                OnboardingFlow.Outcome.None
            }
        }
        return controls
    }

    // PLAYBACK AND QUALITY

    private fun playbackPage(): List<OnboardingFlow.Control> {
        val s = settings()
        // The labels follow the order of Bitrate.entries, so the index the picker reports maps
        // straight back to a value through Bitrate.entries[i].
        val bitrateLabels = Bitrate.entries.map { it.label }
        // indexOf gives -1 when the stored bitrate is not among the entries; coerceAtLeast turns
        // that into 0, so the first entry is shown as selected.
        val bitrateIndex = Bitrate.entries.indexOf(s.quality.unmetered)
            .coerceAtLeast(0)
        return listOf(
            OnboardingFlow.Control.Text("How much data a stream costs you, per connection."),
            OnboardingFlow.Control.Text(
                "Away from home: download albums and playlists, they play" +
                        " without the server.",
            ),
            OnboardingFlow.Control.Picker(
                title = "Wi-Fi quality",
                subtitle = "Maximum bitrate the server is asked to send.",
                options = bitrateLabels,
                selected = bitrateIndex,
            ) { i ->
                val bitrate = Bitrate.entries[i]
                // The nested quality is copied as well, so only the Wi-Fi bitrate changes and the
                // other quality fields keep their values.
                update { it.copy(quality = it.quality.copy(unmetered = bitrate)) }
            },

            OnboardingFlow.Control.Heading("For audiophiles"),
            OnboardingFlow.Control.Text(
                "Direct Playback sends you the untouched file and switches OFF" +
                        " the equalizer, ReplayGain and crossfade. It is here for wired" +
                        " DACs and good speakers, where those are exactly the things you" +
                        " do not want.",
            ),
            OnboardingFlow.Control.Text(
                "If none of that sounds like your setup, leave it off. It is" +
                        " not a quality setting, and turning it on removes features" +
                        " rather than adding them.",
            ),
            OnboardingFlow.Control.Toggle(
                title = "Direct Playback",
                checked = s.playback.directPlayback,
            ) { v -> update { it.copy(playback = it.playback.copy(directPlayback = v)) } },
        )
    }

    // LYRICS

    private fun lyricsPage(): List<OnboardingFlow.Control> {
        val s = settings()
        val styleLabels = HighlightMode.entries.map { it.label }
        // The same index rule as the bitrate picker: a stored mode that is not found shows the
        // first entry.
        val styleIndex = HighlightMode.entries.indexOf(s.karaoke).coerceAtLeast(0)
        return listOf(
            OnboardingFlow.Control.Text("How the active line is highlighted."),
            OnboardingFlow.Control.Picker(
                title = "Active-line style",
                subtitle = null,
                options = styleLabels,
                selected = styleIndex,
            ) { i ->
                update {
                    // The picker index maps back into HighlightMode.entries, which is the same
                    // order the labels were built in.
                    it.copy(
                        karaoke = HighlightMode.entries[i],
                        karaokeChosen = HighlightMode.entries[i] == HighlightMode.AUTO,
                    )
                }
            },
        )
    }

    // THEME

    private fun themePage(): List<OnboardingFlow.Control> {
        // The palette is looked up by the stored theme id.
        val current = TuiPalette.findById(settings().tuiTheme)
        val palettes = TuiPalette.all
        // The detail line describes the current theme.
        val themeNote = ThemeNotes.notesFor(current).firstOrNull { it.name == current.name }?.text
        // The names follow the order of TuiPalette.all, so the picker index selects the matching
        // palette.
        val paletteNames = palettes.map { it.name }
        // The match is by id; if none matches, -1 becomes 0 and the first palette is shown as
        // selected.
        val themeIndex = palettes.indexOfFirst { it.id == current.id }.coerceAtLeast(0)
        // This picker does not write settings itself; it passes the chosen palette to
        // onThemeChanged, and what gets stored is up to that callback.
        return listOf(
            OnboardingFlow.Control.Text("The look, and the color the whole app is built around."),
            OnboardingFlow.Control.Picker(
                title = "Theme",
                subtitle = themeNote,
                options = paletteNames,
                selected = themeIndex,
            ) { idx ->
                onThemeChanged(palettes[idx])
            },
        )
    }

    // BADGES

    private fun badgesPage(): List<OnboardingFlow.Control> {
        // A single toggle that writes through update like the other pages.
        val s = settings()
        return listOf(
            OnboardingFlow.Control.Text("What the rows and the transport show beside a track."),
            OnboardingFlow.Control.Heading("Quality badges"),
            OnboardingFlow.Control.Toggle(
                title = "Show quality badge",
                checked = s.showQualityBadge,
            ) { v -> update { it.copy(showQualityBadge = v) } },
            OnboardingFlow.Control.Text("It changes later on the Settings tab too."),
        )
    }

    // MOTION

    private fun artworkPage(): List<OnboardingFlow.Control> {
        // The subtitle comes from the stored value at build time, so it follows the toggle only
        // once the write has landed and the page is built again.
        val s = settings()
        return listOf(
            OnboardingFlow.Control.Text("How the album art moves when the song changes."),
            OnboardingFlow.Control.Heading("Album art when the song changes"),
            OnboardingFlow.Control.Toggle(
                title = "Animate artwork when the song changes",
                checked = s.library.animateArtworkOnChange,
                subtitle = artworkAnimationDetail(TransitionKind.CHANGE, s.library.animateArtworkOnChange),
            ) { v -> update { it.copy(library = it.library.copy(animateArtworkOnChange = v)) } },
        )
    }

    /**
     * Carries out what an entry on the last page leads to.
     */
    private fun openDestination(destination: Destination): OnboardingFlow.Outcome = when (destination) {
        // Only this entry hands an outcome back to the caller; every other destination is carried
        // out here and returns None.
        Destination.DOWNLOADS -> OnboardingFlow.Outcome.Open(Tab.DOWNLOADS)
        Destination.PLAYBACK_SETTINGS -> {
            // Jumping back to an earlier page keeps the walkthrough open, so None is returned.
            navigator.jumpTo(SetupPage.PLAYBACK)
            OnboardingFlow.Outcome.None
        }
        Destination.LYRICS_SETTINGS -> {
            navigator.jumpTo(SetupPage.LYRICS)
            OnboardingFlow.Outcome.None
        }
        Destination.ROCKBOX_PAGE -> {
            // Opening the address goes through openUrl, which falls back to a message.
            openUrl("https://app-site.example/rockbox")
            OnboardingFlow.Outcome.None
        }
        Destination.MIXES_PLUGIN -> {
            openUrl("https://github.com/example-dev/mixes-plugin")
            OnboardingFlow.Outcome.None
        }
    }

    /**
     * Opens the address in the browser, or names it in a message when that is not possible.
     */
    private fun openUrl(url: String) {
        // A false result from the controller means the address could not be opened, so the user
        // gets it in a message to open on another device.
        if (!repository.openUrl(url)) {
            onMessage("Open on any device: $url", MessageLog.EntryKind.ORDINARY)
        }
    }

    /**
     * Applies a change to the stored settings in the background.
     */
    private fun update(transform: (DesktopSettings) -> DesktopSettings) {
        // Launches the write and returns at once, so the caller's next read of settings may still
        // see the old value.
        scope.launch {
            // The transform is handed to the store's update, which applies it to the stored
            // settings.
            repository.settingsStore.update(transform)
        }
    }

    /**
     * The store's current value at the moment of the call, not a live view.
     */
    private fun settings(): DesktopSettings = repository.settingsStore.state.value
}
