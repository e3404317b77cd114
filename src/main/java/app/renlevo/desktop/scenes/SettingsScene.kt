/*
 * Builds the desktop Settings tab as two columns. The left column lists the catalogue pages by
 * category, or lists search hits while the query is not blank. The right column lists the chosen
 * page's rows, each wrapped in a search row. A hit link switches the page and posts the row's key
 * to the shared AnchorScrollRegistry; the landing effect then scrolls to that row and tints it
 * once the row has reported its position. Each row finds its control by its title: first a shared
 * preference code, else an own setting from rowSettings, else one of a few titles handled inline.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.CompositionLocalProvider
import app.renlevo.android.model.ApplyResult
import app.renlevo.android.model.PreferenceDefinitions
import app.renlevo.android.model.SettingKind
import app.renlevo.android.model.SettingValue
import app.renlevo.android.model.SettingsSection as SharedSection
import app.renlevo.android.model.settings.FormFactor
import app.renlevo.android.model.settings.SettingsCatalog
import app.renlevo.android.model.settings.SettingsCategory
import app.renlevo.android.model.settings.SettingsScreen
import app.renlevo.android.model.settings.RowKeys
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.DesktopViewModel
import app.renlevo.desktop.Dimens
import app.renlevo.android.model.GestureMapper
import app.renlevo.android.model.PlaylistRules
import app.renlevo.android.model.ScrobbleBackend
import app.renlevo.android.model.TempoCalculator
import app.renlevo.desktop.data.ChoiceRegistry
import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.librarydoctor.SettingsStore as LibraryDoctorSettings
import app.renlevo.desktop.data.SettingsViewModel
import app.renlevo.desktop.tileClickable
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.launch

/**
 * The Settings tab: every page of the settings catalogue that the desktop shows, grouped by
 * category, and the settings search. A row whose title is the label of a shared setting the
 * desktop keeps ([ChoiceRegistry]), or of a setting it keeps under no shared code ([rowSettings]),
 * gets its control; a search hit opens its page and lands on its row ([SettingsSearchLandingEffect]).
 */
@Composable
fun SettingsScene(vm: DesktopViewModel, extraRow: @Composable (SettingsScreen, String) -> Unit = { _, _ -> }) {
    val colors = DesktopThemeColors.colors
    // One registry serves the whole scene: the hit links post requests into it, the right column
    // provides it to its rows, and the landing effect reads it, so all three must share this
    // instance.
    val registry = remember { AnchorScrollRegistry() }
    // Held only in this composition, so the page goes back to SERVER whenever the scene leaves
    // composition and returns.
    var page by remember { mutableStateOf(SettingsScreen.SERVER) }
    var query by remember { mutableStateOf("") }
    // Computed once; these desktop entries, with includeFilledOnly set, decide which row titles
    // each page shows.
    val entries = remember { SettingsCatalog.entriesFor(FormFactor.DESKTOP, includeFilledOnly = true) }
    Row(Modifier.fillMaxSize().background(colors.canvas)) {
        Column(
            Modifier.width(230.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(Dimens.medium),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Typing switches the whole left column between search hits and the category list; a
            // blank or whitespace-only query shows the categories.
            FilterField(query, { query = it }, "Search settings", width = 200.dp)
            Spacer(Modifier.height(Dimens.small))
            if (query.isNotBlank()) {
                // The search runs again on every recomposition while the query is not blank, with
                // pageTitle supplied as the label function.
                val hits = SettingsCatalog.search(query, FormFactor.DESKTOP, label = ::pageTitle)
                if (hits.isEmpty()) Text("No setting matches “$query”.", color = colors.textSecondary, style = AppTypography.bodySmall)
                // Hits that share a desktop key give one link, the first of them.
                for (hit in hits.distinctBy { it.keyFor(FormFactor.DESKTOP) }) {
                    PageLink("${hit.labelFor(FormFactor.DESKTOP)}  ·  ${pageTitle(hit.section)}", selected = false) {
                        // The page is switched before the anchor request, so that the target
                        // page's rows can compose and report their positions. The landing effect
                        // waits one frame and then checks for the row; if the row is still
                        // missing, the request ends through the empty onMissed passed here.
                        page = hit.section
                        registry.requestAnchor(hit.keyFor(FormFactor.DESKTOP)) {}
                    }
                }
            } else for (category in SettingsCategory.categoriesFor(FormFactor.DESKTOP)) {
                // Category names are shown in sentence case, e.g. "PLAYBACK" becomes "Playback";
                // unlike in pageTitle, underscores are kept.
                Text(category.name.lowercase().replaceFirstChar(Char::uppercase), color = colors.textTertiary,
                    style = AppTypography.caption, modifier = Modifier.padding(top = Dimens.small))
                for (screen in category.screensFor(FormFactor.DESKTOP)) {
                    PageLink(pageTitle(screen), selected = screen == page) { page = screen }
                }
            }
        }
        // The right column and the landing effect share this scroll state, and the effect scrolls
        // it by the offset it measures for the anchored row.
        val scroll = rememberScrollState()
        SettingsSearchLandingEffect(registry, scroll)
        CompositionLocalProvider(LocalSettingsSearch provides registry) {
            // onGloballyPositioned comes before verticalScroll, so rootCoordinates are those of
            // the visible viewport and not those of the scrolled content.
            Column(
                Modifier.weight(1f).fillMaxHeight().onGloballyPositioned { registry.rootCoordinates = it }
                    .verticalScroll(scroll).padding(Dimens.pagePadding),
                verticalArrangement = Arrangement.spacedBy(Dimens.medium),
            ) {
                Text(pageTitle(page), color = colors.textPrimary, style = AppTypography.headline)
                // Each distinct desktop label gives one row, in catalogue order, so entries that
                // share a label give a single row and a single search anchor.
                for (label in entries.filter { it.section == page }.map { it.labelFor(FormFactor.DESKTOP) }.distinct()) {
                    // The row registers under RowKeys.rowKey(page, label), while a hit link
                    // requests hit.keyFor(DESKTOP); the landing finds this row only when the two
                    // keys agree.
                    SettingsSearchRow(page, label) {
                        SettingRow(vm, label, page)
                        extraRow(page, label)
                        // The share link controls appear under the catalogue's Share Settings row,
                        // and only on the About page.
                        if (page == SettingsScreen.ABOUT && label == "Share Settings") ShareSettingsRow(vm.settingsLinks)
                    }
                }
            }
        }
    }
}

/** The page's name as the list and the search show it. */
fun pageTitle(screen: SettingsScreen): String = when (screen) {
    // Three pages have fixed spellings. Every other page name is lowercased, split on underscores,
    // and each word is capitalised, e.g. SERVER gives "Server".
    SettingsScreen.LAST_FM -> "Last.fm"
    SettingsScreen.LISTEN_BRAINZ -> "ListenBrainz"
    SettingsScreen.LIBRARY_DATA -> "Library & Data"
    else -> screen.name.lowercase().split('_').joinToString(" ") { it.replaceFirstChar(Char::uppercase) }
}

/**
 * A full-width text link: a selected link is drawn in the accent on the focused background, and
 * the others are drawn on the canvas. Padding comes after tileClickable, so the whole padded strip
 * takes clicks.
 */
@Composable
private fun PageLink(text: String, selected: Boolean, onClick: () -> Unit) {
    val colors = DesktopThemeColors.colors
    Text(
        text,
        color = if (selected) colors.accentSolid else colors.textPrimary,
        style = AppTypography.body,
        modifier = Modifier.fillMaxWidth().background(if (selected) colors.focused else colors.canvas)
            .tileClickable(onClick).padding(horizontal = Dimens.small, vertical = 4.dp),
    )
}

/** One catalogue row: its title, and the control of the setting of that name, if the desktop keeps one. */
@Composable
private fun SettingRow(vm: DesktopViewModel, label: String, page: SettingsScreen) {
    val colors = DesktopThemeColors.colors
    val scope = rememberCoroutineScope()
    // Collecting the store state makes the row recompose whenever any setting changes, and this
    // also restarts the produceState below.
    val settings by vm.settingsStore.state.collectAsState()
    // Remembered without a key, so the registry keeps the settings store it was first built with.
    val registry = remember { ChoiceRegistry(vm.settingsStore) }
    // On its own page a setting's row drops the page's name: Lyrics' "Text size" is "Lyrics text size".
    val code = remember(label, page) {
        // A title in rowCodes wins. Otherwise the code is the first known preference whose label
        // equals the title, or equals it once the page title and a space are removed from the
        // front and the next letter is capitalised. A null code means the row has no shared
        // preference.
        rowCodes[label] ?: PreferenceDefinitions.definitions.map { it.code }.firstOrNull { registry.isKnown(it) &&
            SettingsLabels.keyLabel(it).let { name -> name == label || name.removePrefix(pageTitle(page) + " ").replaceFirstChar(Char::uppercase) == label } }
    }
    // rowSettings is consulted only when no shared code matched, so a shared code takes precedence
    // over an own setting with the same title.
    @Suppress("UNCHECKED_CAST") val own = if (code == null) rowSettings[label] as RowSetting<Any?>? else null
    // The value starts at null and reloads whenever the settings or the code change; with no code
    // it stays null.
    val value by produceState<SettingValue?>(null, settings, code) { value = code?.let { registry.loadValue(it) } }
    // Saves only this one code and then flushes. It dereferences code with !!, and every branch
    // that calls it comes after the check that code is not null.
    val write: (SettingValue) -> Unit = { v -> scope.launch { registry.saveAll(mapOf(code!! to v)).flush() } }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The title takes all the spare width, which pushes the control to the end of the row.
        Text(label, color = colors.textPrimary, style = AppTypography.body, modifier = Modifier.weight(1f))
        val current = value
        // The kind is null when there is no code or no definition for it. A row that has a code
        // and a loaded value but no kind falls to the last branch, which shows the value as text.
        val kind = code?.let { PreferenceDefinitions.findDefinition(it)?.kind }
        when {
            // Order matters: own settings come first, then three titles handled inline, and only
            // then the branches that need a code and a loaded value. Until the value loads, those
            // last rows show only their title.
            own != null -> RowSettingControl(own, settings) { v -> scope.launch { vm.settingsStore.update { own.write(it, v) } } }
            // AutoMix's switch reads and writes the auto-mix flag directly, bypassing the settings
            // store.
            label == "AutoMix" -> vm.autoMix.enabled.collectAsState().value.let { on -> Switch(on, { vm.autoMix.enabled.value = it }) }
            // The Library Doctor flag lives in that feature's own settings store and is written
            // under a fixed key.
            label == "Show Library Doctor in the sidebar" -> vm.libraryDoctor.getSettingsStore().let { store ->
                Switch(LibraryDoctorSettings.showInSidebar(store.settings.collectAsState().value), { store.putFlag("renlevo.libraryDoctor.showInSidebar", it) })
            }
            label == "Cache limit" -> {
                // Whole gigabytes, from 1 GB up to the size of the download folder's disk.
                val disk = vm.downloadFolder.root.collectAsState().value.resolvedPath?.toFile()?.totalSpace ?: 0L
                // The stored limit passes through clampCacheLimit, together with the disk size,
                // before it is shown as whole gigabytes.
                val gb = SizeFormatter.bytesToGigabytes(SizeFormatter.clampCacheLimit(settings.library.cacheSizeLimitBytes, disk))
                // The steps run from 1 to the disk size in whole gigabytes, and there is always at
                // least the single step 1, even when the disk size is 0.
                Stepper(SizeFormatter.formatBytes(SizeFormatter.gigabytesToBytes(gb)), gb.toInt(), (1..maxOf(1, SizeFormatter.bytesToGigabytes(disk).toInt())).toList()) { v ->
                    scope.launch { vm.settingsStore.update { s -> s.copy(library = s.library.copy(cacheSizeLimitBytes = SizeFormatter.gigabytesToBytes(v.toLong()))) } }
                }
            }
            // Rows with no shared code, or whose value has not loaded yet, get no control.
            current == null || code == null -> {}
            kind is SettingKind.ColorKind -> {
                // A colour typed as six hex digits is taken at once; Default goes back to the brand's.
                var hex by remember(current) { mutableStateOf(SettingsLabels.customColor(current, code).orEmpty()) }
                // Every edit updates the field, but a value is saved only when it has six
                // characters after an optional leading #, and only if the registry accepts it;
                // e.g. "#12AB" saves nothing.
                FilterField(hex, { typed -> hex = typed; if (typed.removePrefix("#").length == 6) SettingValue.TextValue(typed).takeIf { registry.accepts(code, it) }?.let(write) },
                    "#RRGGBB", width = 110.dp)
                // Default writes the absent value of the colour kind.
                ValueButton("Default") { write(SettingValue.TextValue(kind.absent)) }
            }
            // Anything other than a BoolValue holding true shows as off.
            kind == SettingKind.BoolKind -> Switch((current as? SettingValue.BoolValue)?.value == true, { write(SettingValue.BoolValue(it)) })
            kind is SettingKind.ChoiceKind || kind is SettingKind.OptionalChoiceKind -> {
                // An optional choice puts its absent value first, so cycling passes through it.
                val allowed = if (kind is SettingKind.OptionalChoiceKind) listOf(kind.absent) + kind.allowed else (kind as SettingKind.ChoiceKind).allowed
                val id = (current as? SettingValue.TextValue)?.value
                // The index wraps round: a missing or unknown id has index −1 and gives the first
                // allowed value, and the last value also gives the first.
                val next = allowed[(allowed.indexOf(id) + 1) % allowed.size]
                // The candidates are the values after the current one followed by the whole list,
                // and a click writes the first candidate the registry accepts; e.g. allowed [a, b,
                // c] at b gives c, a, b, c. If none is accepted, next is written anyway.
                val candidates = allowed.drop(allowed.indexOf(id) + 1) + allowed
                ValueButton(SettingsLabels.valueText(current, code)) {
                    (candidates.firstOrNull { registry.accepts(code, SettingValue.TextValue(it)) } ?: next).let { write(SettingValue.TextValue(it)) }
                }
            }
            kind is SettingKind.FixedPointKind -> {
                // A missing or non-numeric value counts as the minimum.
                val n = (current as? SettingValue.NumValue)?.value ?: kind.min
                // Explicit steps win. Otherwise the range is cut into about twenty steps, e.g. min
                // 0 and max 100 give a step of 5 and the values 0, 5, …, 100; a range shorter than
                // 20 steps by 1.
                Stepper(SettingsLabels.valueText(current, code), n, kind.steps ?: (kind.min..kind.max step maxOf(1, (kind.max - kind.min) / 20)).toList()) {
                    write(SettingValue.NumValue(it))
                }
            }
            else -> Text(SettingsLabels.valueText(current, code), color = colors.textSecondary, style = AppTypography.bodySmall)
        }
    }
}

/** −, the value, +: the step below or above [n] among [steps]. */
@Composable
private fun Stepper(text: String, n: Int, steps: List<Int>, pick: (Int) -> Unit) {
    // − picks the largest step below n and + picks the smallest step above it, and at either end
    // nothing happens. n need not be in the list: with n at 7 among 0, 5, 10, the buttons give 5
    // or 10.
    ValueButton("−") { steps.lastOrNull { it < n }?.let(pick) }
    Text(text, color = DesktopThemeColors.colors.textSecondary, style = AppTypography.body, modifier = Modifier.padding(horizontal = Dimens.small))
    ValueButton("+") { steps.firstOrNull { it > n }?.let(pick) }
}

/** A row's own setting, where no shared code stands for it: its values in order, the field that reads and writes it, each value's words. */
private class RowSetting<T>(val values: List<T>, val read: (DesktopSettings) -> T, val write: (DesktopSettings, T) -> DesktopSettings, val text: (T) -> String = { "$it" })

/**
 * A two-value own setting over false and true, which RowSettingControl draws as a switch.
 */
private fun toggle(read: (DesktopSettings) -> Boolean, write: (DesktopSettings, Boolean) -> DesktopSettings) = RowSetting(listOf(false, true), read, write)

/** A Home shelf's switch, as Customize Home writes it. */
private fun shelf(section: HomeSection) = toggle({ isVisible(it, section) }) { s, v -> withToggled(s, section, v) }

/**
 * Headset gesture rows: the values are all gesture actions, read from and written into the headset
 * mapping, and each is shown as its enum name in sentence case.
 */
private fun gesture(tap: (GestureMapper.GestureMapping) -> GestureMapper.GestureAction, set: (GestureMapper.GestureMapping, GestureMapper.GestureAction) -> GestureMapper.GestureMapping) =
    RowSetting(GestureMapper.GestureAction.entries, { tap(it.headsetMapping) }, { s, v -> s.copy(headsetMapping = set(s.headsetMapping, v)) }) { it.name.lowercase().replaceFirstChar(Char::uppercase) }

/** Rows whose title is not their shared setting's label. */
private val rowCodes = mapOf("Stream quality" to "p.wifi", "Similar Artists on Artist and Album pages" to "s.simArtists")

/** The rows whose setting the desktop keeps under no shared code, by title. */
private val rowSettings: Map<String, RowSetting<*>> = mapOf(
    "Offline Mode" to toggle({ it.offlineOnly }) { s, v -> s.copy(offlineOnly = v) },
    "Keep streamed songs" to toggle({ it.playback.keepStreamedSongs }) { s, v -> s.copy(playback = s.playback.copy(keepStreamedSongs = v)) },
    "Hide RenleVo Mixes in Playlists" to toggle({ it.library.hideMixesInPlaylists }) { s, v -> s.copy(library = s.library.copy(hideMixesInPlaylists = v)) },
    "Direct Playback" to toggle({ it.playback.directPlayback }) { s, v -> s.copy(playback = s.playback.copy(directPlayback = v)) },
    "Headset double press" to gesture({ it.doubleTap }) { m, v -> m.copy(doubleTap = v) },
    "Headset triple press" to gesture({ it.tripleTap }) { m, v -> m.copy(tripleTap = v) },
    "Shuffle Mix: choose the first song" to toggle({ it.playback.shuffleMixChoosesFirstSong }) { s, v -> s.copy(playback = s.playback.copy(shuffleMixChoosesFirstSong = v)) },
    "Song Path stops" to RowSetting(PlaylistRules.tracksRange.toList(), { it.playback.songPathStops }, { s, v -> s.copy(playback = s.playback.copy(songPathStops = v)) }),
    "Auto preamp" to toggle({ it.equalizer.autoPreamp }) { s, v -> s.copy(equalizer = s.equalizer.copy(autoPreamp = v)) },
    "Text size" to RowSetting(TempoCalculator.bitrates, { it.textSizePercent }, { s, v -> s.copy(textSizePercent = v) }) { "$it%" },
    "Frosted glass" to toggle({ it.frostedWindow }) { s, v -> s.copy(frostedWindow = v) },
    "Show tray icon" to toggle({ it.showTrayIcon }) { s, v -> s.copy(showTrayIcon = v) },
    "Start minimized to tray" to toggle({ it.startMinimizedToTray }) { s, v -> s.copy(startMinimizedToTray = v) },
    "Quit when the window is closed" to toggle({ it.quitOnWindowClose }) { s, v -> s.copy(quitOnWindowClose = v) },
    "Popular songs" to RowSetting(ScrobbleBackend.entries, { it.popularTrackSource }, { s, v -> s.copy(popularTrackSource = v) }) {
        // The label is the source's popularTrackSourceLabel text with its first letter
        // capitalised.
        popularTrackSourceLabel(it).replaceFirstChar(Char::uppercase)
    },
    "Song cover for compilation tracks" to toggle({ it.compilationSongCover }) { s, v -> s.copy(compilationSongCover = v) },
    "Look up missing lyrics online" to toggle({ it.lrcLibEnabled }) { s, v -> s.copy(lrcLibEnabled = v) },
    "Track artwork on radio" to toggle({ it.radioTrackArtwork }) { s, v -> s.copy(radioTrackArtwork = v) },
    "Made for You shelf" to shelf(HomeSection.MADE_FOR_YOU),
    "Your Last.fm shelf" to shelf(HomeSection.YOUR_LAST_FM),
    "Sync favorites with Last.fm" to toggle({ it.syncFavoritesWithLastFm }) { s, v -> s.copy(syncFavoritesWithLastFm = v) },
    "Your ListenBrainz shelf" to shelf(HomeSection.YOUR_LISTEN_BRAINZ),
    "Your Mixes on Home" to shelf(HomeSection.YOUR_MIXES),
    "Sync favorites with ListenBrainz" to toggle({ it.syncFavoritesWithListenBrainz }) { s, v -> s.copy(syncFavoritesWithListenBrainz = v) },
    "Cache artwork" to toggle({ it.library.cacheArtwork }) { s, v -> s.copy(library = s.library.copy(cacheArtwork = v)) },
    "Show What's New after an update" to toggle({ it.showWhatsNewAfterUpdate }) { s, v -> s.copy(showWhatsNewAfterUpdate = v) },
)

/** A switch, a −/+ stepper over numbers, else the value button that moves to the next value. */
@Composable
private fun <T> RowSettingControl(setting: RowSetting<T>, settings: DesktopSettings, write: (T) -> Unit) {
    // The control is chosen from the runtime type of the current value. A Boolean gives a switch,
    // an Int gives a stepper over the values, and anything else gives a button that moves to the
    // next value and wraps at the end.
    val value = setting.read(settings)
    @Suppress("UNCHECKED_CAST")
    when (value) {
        is Boolean -> Switch(value, { write(it as T) })
        is Int -> Stepper(setting.text(value), value, setting.values as List<Int>) { write(it as T) }
        else -> ValueButton(setting.text(value)) { write(setting.values[(setting.values.indexOf(value) + 1) % setting.values.size]) }
    }
}

/**
 * Unlike PageLink, the background and the click area cover only the text and its padding.
 */
@Composable
private fun ValueButton(text: String, onClick: () -> Unit) {
    val colors = DesktopThemeColors.colors
    Text(text, color = colors.accentSolid, style = AppTypography.body,
        modifier = Modifier.background(colors.focused).tileClickable(onClick).padding(horizontal = Dimens.small, vertical = 4.dp))
}

/** Share Settings: a renlevo://settings link of this desktop's settings to copy, and a field to open one. */
@Composable
private fun ShareSettingsRow(links: SettingsViewModel) {
    val colors = DesktopThemeColors.colors
    val scope = rememberCoroutineScope()
    // The last exported link, kept so it can be shown under the buttons.
    var link by remember { mutableStateOf("") }
    // The text typed or pasted into the open field.
    var incoming by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.small)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.small)) {
            ValueButton("Copy settings link") {
                scope.launch {
                    // Exports every shared section. The link is still shown when the clipboard
                    // write throws, because runCatching absorbs that failure.
                    link = links.export(SharedSection.entries.toSet())
                    runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(link), null) }
                }
            }
            FilterField(incoming, { incoming = it }, "Paste a renlevo://settings link", width = 280.dp)
            // Blank input is ignored; otherwise the trimmed text is handed to loadDetail.
            ValueButton("Open") { if (incoming.isNotBlank()) links.loadDetail(incoming.trim()) }
        }
        // Nothing is shown until a link has been exported; the selection container lets the user
        // select and copy the link text by hand.
        if (link.isNotEmpty()) SelectionContainer { Text(link, color = colors.textSecondary, style = AppTypography.bodySmall) }
    }
}

/**
 * "Apply these settings?": the review of a settings link opened from the window, a command or
 * the start; Apply writes the changes, and the write is completed at once.
 */
@Composable
fun SettingsLinkReview(links: SettingsViewModel) {
    val detail by links.detail.collectAsState()
    // Runs each time detail changes, and calls refresh only when the result is Applied.
    LaunchedEffect(detail) { if (detail is ApplyResult.Applied) links.refresh() }
    when (val d = detail) {
        is ApplyResult.Review -> {
            val review = d.review
            // One line per change, as label: old → new, using the same value wording as the rows.
            val lines = review.changes.joinToString("\n") { c ->
                "${SettingsLabels.keyLabel(c.code)}: ${SettingsLabels.valueText(c.from, c.code)} → ${SettingsLabels.valueText(c.to, c.code)}"
            }
            // The change count always comes first; each of the other three counts is added only
            // when it is above zero.
            val counts = listOfNotNull(
                SettingsLabels.changesMessage(review.changes.size),
                review.unchangedCount.takeIf { it > 0 }?.let(SettingsLabels::alreadySameMessage),
                review.notOnThisDevice.size.takeIf { it > 0 }?.let(SettingsLabels::notOnDeviceMessage),
                review.payload.rejected.size.takeIf { it > 0 }?.let(SettingsLabels::unreadableMessage),
            ).joinToString("\n")
            // The message is trimmed, so an empty count block or change list leaves no leading or
            // trailing blank lines. Apply calls sync, and dismissing calls clear.
            ConfirmDialog("Apply these settings?", "$counts\n\n$lines".trim(), "Apply",
                onConfirm = { links.sync() }, onDismiss = { links.clear() })
        }
        is ApplyResult.Invalid -> ConfirmDialog("Settings link not opened", "This is not a settings link RenleVo can read (${d.error.name.lowercase().replace('_', ' ')}).",
            "OK", onConfirm = { links.clear() }, onDismiss = { links.clear() })
        else -> {}
    }
}
