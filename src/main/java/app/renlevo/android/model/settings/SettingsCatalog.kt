/*
 * Holds the fixed list of settings entries that settings search runs over, plus the filters that
 * choose from it. The private entry helper builds each entry from a title, an optional resource
 * name, a SettingsScreen and keywords. Call sites then add platform and display flags with copy.
 * entriesFor narrows the full list by the screen's availability on a FormFactor, by each entry's
 * onlyOn and by its filledOnly flag. search returns nothing for a blank query; otherwise it runs
 * each remaining entry's matches against the query and a label for its screen, keeping the order
 * in which entries are added below.
 */
package app.renlevo.android.model.settings

/**
 * The Settings search index. Every entry is listed here, together with the extra
 * words someone might search by.
 *
 * Platform gating lives in [entriesFor].
 */
object SettingsCatalog {

    /**
     * Built once, when the object is first accessed, and read only through entriesFor. Nothing
     * checks titles or resource names for uniqueness. Several titles appear twice: some pairs have
     * opposite onlyOn values, so at most one copy survives for any form factor, and some pairs can
     * both pass the same filter. The banner comments only group lines for the reader. The screen
     * argument alone sets an entry's section, so an entry under one banner can belong to another
     * screen.
     */
    private val entries: List<SettingsSearchEntry> = buildList {
        // -- Server ---------------------------------------------------------
        add(entry("Server", "settings_server", SettingsScreen.SERVER,
            "address", "url", "host", "connection", "adresa"))
        // entry stores these keywords exactly as written, including phrases with spaces. search
        // hands the whole entry to matches, so how a keyword is compared with a query, such as any
        // splitting or case handling, is decided there and not in this list.
        add(entry("Server addresses", "settings_server_addresses", SettingsScreen.SERVER,
            "primary", "secondary", "home network", "lan", "edit address"))
        // The copy call runs after entry has built the object. Traced through entriesFor with
        // formFactor = DESKTOP: even when SERVER is available there, the onlyOn check compares
        // PHONE with DESKTOP and drops the entry, so a desktop search never returns it.
        add(entry("Set Up TV", "settings_set_up_tv", SettingsScreen.SERVER,
            "tv", "android tv", "google tv", "apple tv", "pair", "code", "add from phone", "television")
            .copy(onlyOn = FormFactor.PHONE))
        // The keyword "scan" is also on the Library Sync entry under LIBRARY_DATA. The same word
        // on two screens is allowed, and each entry keeps its own copy.
        add(entry("Server information", "settings_server_information", SettingsScreen.SERVER,
            "version", "opensubsonic", "extensions", "navidrome", "scan"))
        add(entry("Library statistics", "settings_library_statistics", SettingsScreen.SERVER,
            "counts", "songs", "albums", "artists", "size", "totals"))
        add(entry("Libraries", "settings_libraries", SettingsScreen.SERVER,
            "music folders", "multi-library", "scope", "folders"))
        // "music folders" is also a keyword of the Libraries entry just above. No step merges
        // repeated keywords across entries, so both lists hold the phrase.
        add(entry("Always Show Libraries", "settings_libraries_always_show", SettingsScreen.SERVER,
            "library selector", "library picker", "switch library", "music folders",
            "sidebar", "checkmark", "always visible"))
        // nameOf is null, so resourceName is null for this entry. The same holds for every
        // entry below that passes nameOf = null.
        add(entry("Import client certificate", nameOf = null, screen = SettingsScreen.SERVER,
            "certificate", "mtls", "p12", "pfx", "security"))
        // Passes a non-null nameOf and no copy, so the stored entry is exactly what entry builds:
        // title, resourceName, the five keywords in this order, and SERVER as section.
        add(entry("Reset pairing", "settings_reset_pairing", SettingsScreen.SERVER,
            "disconnect", "sign out", "log out", "unpair", "switch account"))
        // This title is the text that the next entry's landsOn names. The two are linked only by
        // equal strings, so renaming this title leaves that landsOn value unchanged.
        add(entry("Saved Servers", "settings_saved_servers", SettingsScreen.SAVED_SERVERS,
            "switch server", "multiple servers", "accounts", "address book"))
        // entriesFor never reads landsOn or landsOnOnlyOn. Setting landsOnOnlyOn to PHONE
        // therefore does not remove this entry on DESKTOP: it is still kept wherever SAVED_SERVERS
        // is available, with a null resourceName.
        add(entry("Save Current Server", nameOf = null, screen = SettingsScreen.SAVED_SERVERS,
            "remember server", "update saved entry")
            .copy(landsOn = "Saved Servers", landsOnOnlyOn = FormFactor.PHONE))
        // This resourceName, like the one on the next entry, has no settings_ prefix. entry stores
        // the name as given and neither adds nor checks a prefix.
        add(entry("Add Account on This Server", "add_account_on_this_server", SettingsScreen.SAVED_SERVERS,
            "second account", "another user", "switch user", "admin account", "profile",
            "sign in as", "log in as"))
        add(entry("Add New Server", "add_new_server", SettingsScreen.SAVED_SERVERS,
            "add server", "second server", "another server", "different server",
            "new address", "connect to another server"))
        // All four SERVER_HEALTH entries pass nameOf = null and take no copy, so none of them is
        // narrowed by onlyOn or filledOnly through this code. Whether they appear depends on
        // SERVER_HEALTH.isAvailableOn for the form factor searched.
        add(entry("Artist images", nameOf = null, screen = SettingsScreen.SERVER_HEALTH,
            "photos", "missing pictures", "artist photo"))
        add(entry("Lyrics coverage", nameOf = null, screen = SettingsScreen.SERVER_HEALTH,
            "missing lyrics", "lrc", "coverage"))
        add(entry("Album covers", nameOf = null, screen = SettingsScreen.SERVER_HEALTH,
            "missing artwork", "cover art", "embedded"))
        add(entry("Run check", nameOf = null, screen = SettingsScreen.SERVER_HEALTH,
            "probe", "refresh", "sample", "health check"))

        // -- Library & Data -------------------------------------------------
        add(entry("Library Sync", "settings_library_sync", SettingsScreen.LIBRARY_DATA,
            "scan", "rescan", "refresh library", "new files"))
        // This title is the landsOn text of the three entries that follow. Each of those entries
        // has its own title, resourceName and keywords, but repeats this title verbatim in
        // landsOn.
        add(entry("Offline Library", "settings_offline_library", SettingsScreen.LIBRARY_DATA,
            "mirror", "download everything", "whole library", "automatic downloads"))
        // "download everything" and "automatic downloads" also appear on Offline Library just
        // above, so this child entry and its parent row share those two keywords.
        add(entry("Download my music", "mirror_download_my_music", SettingsScreen.LIBRARY_DATA,
            "keep my library downloaded", "download everything", "automatic downloads",
            "check for new music", "only on wi-fi")
            .copy(landsOn = "Offline Library"))
        // Like Download my music, this entry passes only landsOn to copy and no landsOnOnlyOn.
        // Unlike Save Current Server, it therefore sets no platform value for its landing target.
        add(entry("Save names and album info", "library_sync_save_info_title", SettingsScreen.LIBRARY_DATA,
            "keep library on this device", "sync library", "cache metadata", "browse offline",
            "instant library", "update library info")
            .copy(landsOn = "Offline Library"))
        add(entry("Save cover art", "library_sync_save_covers_title", SettingsScreen.LIBRARY_DATA,
            "covers too", "artwork", "offline covers")
            .copy(landsOn = "Offline Library"))
        add(entry("Browse Scrobbles", "settings_browse_scrobbles", SettingsScreen.LIBRARY_DATA,
            "play history", "recently played", "listens"))
        // entry turns these fifteen varargs into a list of fifteen strings in the same order.
        // Nothing trims, lowercases or removes repeats, so near-duplicates written with and
        // without a dot or space are both stored.
        add(entry("Import Listening History", "import_history_title", SettingsScreen.LIBRARY_DATA,
            "spotify", "last.fm", "lastfm", "youtube music", "youtube", "google takeout", "takeout",
            "migrate", "switch", "transfer", "export", "play counts", "liked songs", "playlists",
            "import"))
        add(entry("Manage Exclusions", "settings_manage_exclusions", SettingsScreen.LIBRARY_DATA,
            "scrobble exclusions", "private listening", "do not scrobble"))
        // This title is the landsOn value of the two entries below. Both of those keep
        // LIBRARY_DATA as their section, so entriesFor gates them exactly like this row.
        add(entry("Shuffle Exclusions", "settings_shuffle_exclusions", SettingsScreen.LIBRARY_DATA,
            "random", "exclude from shuffle", "skip in shuffle"))
        // landsOn is copied in as a literal string equal to the title two lines up. The two stay
        // equal only if both are edited together.
        add(entry("Exclude a genre", "shuffle_exclude_a_genre", SettingsScreen.LIBRARY_DATA,
            "genre out of shuffle", "christmas music", "holiday music", "seasonal")
            .copy(landsOn = "Shuffle Exclusions"))
        // Same landsOn as Exclude a genre. "christmas" here and "christmas music" there are
        // separate keywords on separate entries.
        add(entry("Only between", "shuffle_only_between", SettingsScreen.LIBRARY_DATA,
            "seasonal filter", "date range", "christmas", "holiday", "every year", "only in december")
            .copy(landsOn = "Shuffle Exclusions"))
        add(entry("Metadata Corrections", "settings_metadata_corrections", SettingsScreen.LIBRARY_DATA,
            "fix title", "wrong artist", "edit tags", "rename", "genre", "year"))
        // A second Library Doctor entry is added under SIDEBAR with nameOf = null. Neither copy
        // sets onlyOn. On a form factor where both LIBRARY_DATA and SIDEBAR are available, both
        // pass entriesFor and can come back from one search, told apart by section and
        // resourceName.
        add(entry("Library Doctor", "library_doctor_title", SettingsScreen.LIBRARY_DATA,
            "split albums", "duplicate albums", "fix tags", "missing cover", "track numbers",
            "compilation"))
        // This copy is phone-only. The Pinned Tags entry under SIDEBAR sets no onlyOn, so on PHONE
        // both copies can pass entriesFor, and on DESKTOP only the SIDEBAR copy can.
        add(entry("Pinned Tags", "settings_pinned_tags", SettingsScreen.LIBRARY_DATA,
            "album tags", "custom tags", "navidrome tags", "platform", "franchise",
            "library row", "browse by tag").copy(onlyOn = FormFactor.PHONE))
        // This entry is paired with the next one, which has the same title and opposite onlyOn.
        // For any single formFactor, at most one of the two survives entriesFor.
        add(entry("Group playlists into folders", "settings_group_playlists_into_folders", SettingsScreen.LIBRARY_DATA,
            "playlist folders", "separator", "prefix", "nested playlists").copy(onlyOn = FormFactor.PHONE))
        // The desktop copy points at ARTIST_DISPLAY rather than LIBRARY_DATA and has no
        // resourceName. Its four keywords equal the phone copy's word for word.
        add(entry("Group playlists into folders", nameOf = null, screen = SettingsScreen.ARTIST_DISPLAY,
            "playlist folders", "separator", "prefix", "nested playlists").copy(onlyOn = FormFactor.DESKTOP))
        // The long title pushes the screen argument onto its own line. The positional order is
        // still title, nameOf, screen, then keywords, so the fourth argument onward becomes the
        // keyword list.
        add(entry("Hide RenleVo Mixes in Playlists", "settings_hide_renlevo_mixes_in_playlists",
            SettingsScreen.LIBRARY_DATA,
            "mixes", "hide mixes", "plugin playlists", "artist radio"))

        // -- Artist Display ---------------------------------------------------
        add(entry("Genre Tree From Tags", "settings_genre_tree_from_tags", SettingsScreen.ARTIST_DISPLAY,
            "nested genres", "subgenre", "separator", "hierarchy"))

        // -- Playback ----------------------------------------------------------
        add(entry("Stop at the end", nameOf = null, screen = SettingsScreen.PLAYBACK,
            "end of album", "end of playlist", "stop after", "autoplay", "keep playing", "repeat"))
        // Passes nameOf = null without the named-screen form used elsewhere being needed for
        // position. The trailing strings after screen are all taken as keywords.
        add(entry("Direct Playback", nameOf = null, screen = SettingsScreen.PLAYBACK,
            "bit perfect", "raw", "untouched", "audiophile", "lossless", "format"))
        // The same title and resourceName appear again under NOW_PLAYING with onlyOn = PHONE. With
        // this copy set to DESKTOP, at most one of the pair passes entriesFor for a given
        // formFactor, and each one carries a different section.
        add(entry("Open Now Playing when you press play", "settings_open_now_playing_on_play", SettingsScreen.PLAYBACK,
            "now playing", "full screen", "open player", "show player", "automatically")
            .copy(onlyOn = FormFactor.DESKTOP))
        // The phone copy adds "auto open" and "jump to player" to the five keywords it shares with
        // the desktop copy, so the two differ in search text as well as in screen.
        add(entry("Open Now Playing when you press play", "settings_open_now_playing_on_play", SettingsScreen.NOW_PLAYING,
            "now playing", "full screen", "open player", "show player", "automatically",
            "auto open", "jump to player").copy(onlyOn = FormFactor.PHONE))
        // "downloaded only" is also a keyword of Offline Mode while in Android Auto. That entry is
        // separate, with ANDROID_AUTO as its section.
        add(entry("Offline Mode", "settings_offline_mode", SettingsScreen.PLAYBACK,
            "downloaded only", "no streaming", "local only"))
        add(entry("Prefer Downloaded Music", nameOf = null, screen = SettingsScreen.PLAYBACK,
            "local copy", "play downloads first"))
        // The two phone-only rows for WiFi and cellular quality and the desktop-only Stream
        // quality row below split by onlyOn. On PHONE only the first two can pass entriesFor; on
        // DESKTOP only the third can.
        add(entry("Stream quality on WiFi", "settings_stream_quality_wifi", SettingsScreen.PLAYBACK,
            "stream quality", "bitrate", "wifi quality", "original").copy(onlyOn = FormFactor.PHONE))
        add(entry("Stream quality on cellular", "settings_stream_quality_cellular", SettingsScreen.PLAYBACK,
            "cellular", "stream quality", "bitrate", "data quality").copy(onlyOn = FormFactor.PHONE))
        // The desktop row has no resourceName and also lists both "wifi quality" and "wi-fi
        // quality". Both spellings are stored, because entry keeps every vararg.
        add(entry("Stream quality", nameOf = null, screen = SettingsScreen.PLAYBACK,
            "bitrate", "transcode", "kbps", "original", "wifi quality", "wi-fi quality")
            .copy(onlyOn = FormFactor.DESKTOP))
        // Added without copy, unlike the three stream quality rows around it, so no onlyOn value
        // ties it to PHONE or DESKTOP.
        add(entry("Remote streaming quality", "settings_remote_streaming_quality", SettingsScreen.PLAYBACK,
            "remote", "quality", "outside", "vpn"))
        // Download quality passes nameOf = null, so results for it have a null resourceName even
        // though it sits among rows that do have names.
        add(entry("Download quality", nameOf = null, screen = SettingsScreen.PLAYBACK,
            "downloads", "bitrate", "transcode downloads"))
        // Phone-only and with a null resourceName. A result can be limited by platform and still
        // have no resource name, since the two fields are set independently.
        add(entry("Gapless playback", nameOf = null, screen = SettingsScreen.PLAYBACK,
            "gap", "no silence", "continuous", "seamless").copy(onlyOn = FormFactor.PHONE))
        add(entry("Play the Artist's Next Album", "settings_continue_with_next_album", SettingsScreen.PLAYBACK,
            "next album", "continue", "album ends", "keep playing", "discography", "autoplay"))
        // "keep playing" is also a keyword of Stop at the end and Play the Artist's Next Album.
        // All three remain separate PLAYBACK entries, and any of them may match the same query.
        add(entry("AutoMix", "player_automix", SettingsScreen.PLAYBACK,
            "similar songs", "keep playing", "queue ends", "radio", "endless", "infinity"))
        add(entry("Fade on pause and play", "settings_fade_on_pause_and_play", SettingsScreen.PLAYBACK,
            "fade", "fade out", "fade in", "soft pause", "smooth pause", "resume"))
        // Fade duration and the fade row above take no copy and share the PLAYBACK section, so
        // entriesFor treats them the same for every form factor.
        add(entry("Fade duration", "settings_fade_duration", SettingsScreen.PLAYBACK,
            "fade length", "fade time", "pause fade"))
        // The double and triple press entries share their first four keywords and differ only in
        // the last three. Each has its own resourceName.
        add(entry("Headset double press", "settings_headset_double_press", SettingsScreen.PLAYBACK,
            "headphones", "headset", "earbuds", "button", "double tap", "double click", "skip"))
        add(entry("Headset triple press", "settings_headset_triple_press", SettingsScreen.PLAYBACK,
            "headphones", "headset", "earbuds", "button", "triple tap", "triple click", "favorite"))
        // This row and the next pass nameOf = null and no copy, and both list "handoff". The only
        // thing that distinguishes their search text is the title and the other keywords.
        add(entry("Continue on This Device card", nameOf = null, screen = SettingsScreen.PLAYBACK,
            "handoff", "transfer playback", "other devices", "home card"))
        add(entry("Pause other devices on handoff", nameOf = null, screen = SettingsScreen.PLAYBACK,
            "stop", "double playback", "handoff"))
        add(entry("Allow other devices to send music here", "settings_allow_send_to_here", SettingsScreen.PLAYBACK,
            "send to", "cast", "other device", "network", "receive"))
        // The resourceName is stored exactly as "lt_title"; entry does not change or check it.
        add(entry("Listen Together", "lt_title", SettingsScreen.PLAYBACK,
            "jam", "group session", "party", "friends", "guests", "qr code", "shared queue"))
        add(entry("Resume on Bluetooth connect", "settings_resume_on_bluetooth", SettingsScreen.PLAYBACK,
            "bluetooth", "car", "headphones", "speaker", "autoplay", "connect", "resume").copy(onlyOn = FormFactor.PHONE))
        // Desktop-only with a null resourceName. On PHONE the onlyOn check drops it before matches
        // is ever called.
        add(entry("Audio output", nameOf = null, screen = SettingsScreen.PLAYBACK,
            "device", "sound card", "alsa", "pulse", "pipewire", "module").copy(onlyOn = FormFactor.DESKTOP))
        // The long keyword list and the copy call are written on one line. The copy still applies
        // to the whole built entry, not to the last keyword.
        add(entry("Pause during navigation prompts", "settings_pause_during_navigation_prompts", SettingsScreen.PLAYBACK,
            "navigation", "maps", "turn by turn", "duck", "driving", "interruptions", "call", "audio focus").copy(onlyOn = FormFactor.PHONE))
        add(entry("Sleep timer default duration", "settings_sleep_timer_default_duration", SettingsScreen.PLAYBACK,
            "duration", "auto stop", "timer minutes", "sleep timer", "bedtime").copy(onlyOn = FormFactor.PHONE))
        add(entry("Only away from home", "settings_prefer_downloads_away", SettingsScreen.PLAYBACK,
            "hotel wifi", "away", "not home", "vpn", "downloads on other networks").copy(onlyOn = FormFactor.PHONE))
        add(entry("Transcode on stream", "settings_transcode_on_stream", SettingsScreen.PLAYBACK,
            "original tier", "server transcode", "always transcode").copy(onlyOn = FormFactor.PHONE))
        // Sits beside the phone-only Transcode on stream row but takes no copy, so its gating by
        // onlyOn differs from its neighbour's.
        add(entry("Don't convert lossy files", "settings_keep_lossy_as_is", SettingsScreen.PLAYBACK,
            "lossy", "mp3", "aac", "opus", "transcode", "re-encode",
            "pass through", "keep original"))
        add(entry("Submit play history to server", "settings_submit_play_history_to_server", SettingsScreen.PLAYBACK,
            "scrobble", "scrobbling", "last.fm", "listenbrainz", "plays").copy(onlyOn = FormFactor.PHONE))
        // This row and the one above are both phone-only and both list "scrobble", so on DESKTOP
        // neither is reached.
        add(entry("Scrobble after", "settings_scrobble_threshold", SettingsScreen.PLAYBACK,
            "scrobble", "threshold", "percent", "last.fm", "listenbrainz", "counts as a listen").copy(onlyOn = FormFactor.PHONE))
        add(entry("Keep display awake while playing", "settings_keep_the_screen_on", SettingsScreen.PLAYBACK,
            "screen sleep", "caffeinate", "display off", "screen on").copy(onlyOn = FormFactor.PHONE))
        add(entry("Show track position", "settings_show_track_position", SettingsScreen.PLAYBACK,
            "track number", "numbering", "position in the list").copy(onlyOn = FormFactor.PHONE))
        add(entry("Now Playing layout", "settings_now_playing_layout", SettingsScreen.PLAYBACK,
            "cover first", "text first", "box set", "classical").copy(onlyOn = FormFactor.PHONE))
        add(entry("Remember position in playlists and albums", "settings_remember_where_you_left_a_playlist", SettingsScreen.PLAYBACK,
            "resume", "continue", "last track", "pick up").copy(onlyOn = FormFactor.PHONE))
        add(entry("Keep classical works together when shuffling", "settings_keep_works_together", SettingsScreen.PLAYBACK,
            "symphony", "movements", "work-aware shuffle", "opera").copy(onlyOn = FormFactor.PHONE))
        // Smooth shuffle takes no copy, unlike the phone-only rows around it, so no onlyOn setting
        // limits it.
        add(entry("Smooth shuffle", "settings_smooth_shuffle", SettingsScreen.PLAYBACK,
            "anti-shuffle", "flow", "transitions", "same artist", "genre jumps", "smart shuffle"))
        add(entry("Show disc number", "settings_show_disc_number", SettingsScreen.PLAYBACK,
            "disc", "disc subtitle", "box set", "cd 1").copy(onlyOn = FormFactor.PHONE))
        add(entry("Group classical works on album pages", "settings_group_classical_works", SettingsScreen.PLAYBACK,
            "classical", "movements", "work grouping", "disc subtitle", "box set").copy(onlyOn = FormFactor.PHONE))
        add(entry("Tap plays only that song", "settings_tap_plays_one_song", SettingsScreen.PLAYBACK,
            "one song", "single song", "just this song", "queue the rest", "row tap").copy(onlyOn = FormFactor.PHONE))
        add(entry("Shuffle Mix: choose the first song", "settings_shuffle_mix_choose_first", SettingsScreen.PLAYBACK,
            "shuffle mix", "first song", "pick the first song", "start with", "random songs"))
        // The two Shuffle Mix and Song Path rows take no copy; their section is PLAYBACK, not a
        // screen named after their feature.
        add(entry("Song Path stops", "settings_song_path_stops", SettingsScreen.PLAYBACK,
            "song path", "path to here", "sonic path", "stops", "songs between"))

        // -- ReplayGain -------------------------------------------------------
        add(entry("ReplayGain", "settings_replaygain", SettingsScreen.REPLAY_GAIN,
            "volume", "loudness", "normalisation", "normalization", "gain"))
        // A one-line call: "gain", "boost" and "level" follow screen and become the whole keyword
        // list of three.
        add(entry("Preamp", nameOf = null, screen = SettingsScreen.REPLAY_GAIN, "gain", "boost", "level"))

        // -- Crossfade ---------------------------------------------------------
        add(entry("Crossfade", "settings_crossfade", SettingsScreen.CROSSFADE,
            "fade", "overlap", "mix", "blend", "seconds", "gapless"))

        // -- Equalizer ---------------------------------------------------------
        add(entry("Equalizer", "settings_equalizer", SettingsScreen.EQUALIZER, "eq", "bands", "bass", "treble", "preset", "parametric"))
        // Auto preamp has a resourceName and lands on the Equalizer row by equal text. Its
        // landsOnOnlyOn = PHONE is not read by entriesFor, so the entry itself is not dropped on
        // DESKTOP.
        add(entry("Auto preamp", "settings_eq_auto_preamp", SettingsScreen.EQUALIZER,
            "preamp", "headroom", "clipping", "clip", "distortion", "gain", "eq", "equalizer",
            "boost").copy(landsOn = "Equalizer", landsOnOnlyOn = FormFactor.PHONE))

        // -- Troubleshooting ---------------------------------------------------
        add(entry("Troubleshooting", "settings_troubleshooting", SettingsScreen.TROUBLESHOOTING,
            "log", "logs", "logging", "diagnostics", "debug", "crash", "report a bug", "bug report", "send a log"))
        // The logging rows in TROUBLESHOOTING are desktop-only, while the Troubleshooting row
        // above and Connect and Send to below take no copy. On PHONE the TROUBLESHOOTING section
        // can still yield those two.
        add(entry("Playback logging", "settings_diag_playback", SettingsScreen.TROUBLESHOOTING,
            "log", "diagnostics", "decoder", "buffering").copy(onlyOn = FormFactor.DESKTOP))
        add(entry("Downloads logging", "settings_diag_downloads", SettingsScreen.TROUBLESHOOTING,
            "log", "diagnostics", "offline").copy(onlyOn = FormFactor.DESKTOP))
        add(entry("Artwork logging", "settings_diag_artwork", SettingsScreen.TROUBLESHOOTING,
            "log", "diagnostics", "cover", "image cache").copy(onlyOn = FormFactor.DESKTOP))
        add(entry("Scrobbling and sync logging", "settings_diag_sync", SettingsScreen.TROUBLESHOOTING,
            "log", "diagnostics", "scrobble", "last.fm", "listenbrainz").copy(onlyOn = FormFactor.DESKTOP))
        add(entry("Prepare log", "settings_troubleshooting_prepare", SettingsScreen.TROUBLESHOOTING,
            "export", "share", "send", "mail", "email", "attach").copy(onlyOn = FormFactor.DESKTOP))
        add(entry("Casting logging", "settings_diag_cast", SettingsScreen.TROUBLESHOOTING,
            "log", "diagnostics", "chromecast", "upnp", "speaker").copy(onlyOn = FormFactor.DESKTOP))
        add(entry("Record everything", "settings_troubleshooting_all", SettingsScreen.TROUBLESHOOTING,
            "log", "diagnostics", "all", "everything").copy(onlyOn = FormFactor.DESKTOP))
        // No copy here, so this logging row is not limited to DESKTOP like the other diagnostic
        // rows in its section.
        add(entry("Connect and Send to", "settings_diag_connect", SettingsScreen.TROUBLESHOOTING,
            "connect", "play on", "send to", "remote", "control", "logs", "log", "diagnostics"))

        // -- Appearance --------------------------------------------------------
        add(entry("Theme", nameOf = null, screen = SettingsScreen.APPEARANCE, "dark", "light", "oled", "black", "colour scheme", "color scheme"))
        // Desktop-only under APPEARANCE. The lyrics Text size entry later has no onlyOn, so on
        // DESKTOP both titles can pass entriesFor when both screens are available.
        add(entry("Text size", nameOf = null, screen = SettingsScreen.APPEARANCE,
            "font", "bigger", "smaller", "larger text", "zoom", "readability", "scale").copy(onlyOn = FormFactor.DESKTOP))
        add(entry("Lyrics and queue panel", nameOf = null, screen = SettingsScreen.APPEARANCE,
            "floating", "docked", "sidebar", "column", "card").copy(onlyOn = FormFactor.DESKTOP))
        add(entry("Accent Color", nameOf = null, screen = SettingsScreen.APPEARANCE, "accent", "colour", "color", "highlight", "tint"))
        // The APPEARANCE rows from here through the two Animate artwork rows all pass nameOf =
        // null and copy onlyOn = DESKTOP. None of them reaches a PHONE search.
        add(entry("Frosted glass", nameOf = null, screen = SettingsScreen.APPEARANCE,
            "blur", "translucent", "transparency", "vibrancy").copy(onlyOn = FormFactor.DESKTOP))
        add(entry("Show tray icon", nameOf = null, screen = SettingsScreen.APPEARANCE,
            "status item", "menu bar", "mini controls", "hide menu bar", "tray",
            "system tray", "notification area", "status icon").copy(onlyOn = FormFactor.DESKTOP))
        add(entry("Start minimized to tray", nameOf = null, screen = SettingsScreen.APPEARANCE,
            "start hidden", "start in tray", "minimized", "autostart", "background",
            "tray", "system tray").copy(onlyOn = FormFactor.DESKTOP))
        add(entry("Quit when the window is closed", nameOf = null, screen = SettingsScreen.APPEARANCE,
            "quit", "exit", "close", "close window", "stop", "tray", "background").copy(onlyOn = FormFactor.DESKTOP))
        // Phone copies of this row and the next are added under NOW_PLAYING with resource names.
        // The titles match, but sections, resource names and onlyOn differ, so at most one of each
        // pair passes for a formFactor.
        add(entry("Animate artwork when you swipe", nameOf = null, screen = SettingsScreen.APPEARANCE,
            "artwork", "animation", "cover", "swipe", "drag", "tilt", "album art").copy(onlyOn = FormFactor.DESKTOP))
        add(entry("Animate artwork when the song changes", nameOf = null, screen = SettingsScreen.APPEARANCE,
            "artwork", "animation", "cover", "track change", "next song", "album art").copy(onlyOn = FormFactor.DESKTOP))
        // Artwork, Artist pages and Album pages take no copy and share "filled", "squared" and
        // "edge to edge", so each stores those phrases separately.
        add(entry("Artwork", "settings_artwork", SettingsScreen.APPEARANCE,
            "artwork", "cover", "filled", "squared", "edge to edge", "header", "now playing",
            "fit", "crop", "square", "covers", "non-square"))
        add(entry("Artist pages", "settings_artist_pages", SettingsScreen.APPEARANCE,
            "artist", "artist page", "artwork", "picture", "filled", "squared", "edge to edge", "header"))
        add(entry("Album pages", "settings_album_pages", SettingsScreen.APPEARANCE,
            "album", "album page", "artwork", "cover", "filled", "squared", "edge to edge", "header"))
        add(entry("Look & Feel", "settings_look_and_feel", SettingsScreen.APPEARANCE,
            "look", "feel", "classic", "artwork colour", "artwork color", "blur", "tint", "background"))
        // pinned = true is set here and on the next two rows. Neither entriesFor nor search reads
        // pinned, so it changes neither filtering nor order here.
        add(entry("Now Playing artwork", "settings_now_playing_artwork", SettingsScreen.APPEARANCE,
            "now playing", "cover", "filled", "squared", "edge to edge", "card", "artwork")
            .copy(onlyOn = FormFactor.PHONE, pinned = true))
        // filledOnly = true. Traced through entriesFor(PHONE, includeFilledOnly = false): the
        // onlyOn check passes, but the third condition is false, so the entry is dropped. The same
        // happens through search whenever the caller passes false.
        add(entry("Fade the cover into the page", "settings_fade_cover_into_page", SettingsScreen.APPEARANCE,
            "fade", "gradient", "blend", "now playing", "cover", "artwork", "filled", "bottom")
            .copy(onlyOn = FormFactor.PHONE, filledOnly = true, pinned = true))
        // Also phone-only, filled-only and pinned. On DESKTOP, the onlyOn check drops it first,
        // whatever includeFilledOnly is.
        add(entry("Cover under the status bar", "settings_cover_under_status_bar", SettingsScreen.APPEARANCE,
            "status bar", "clock", "notch", "top", "now playing", "cover", "artwork", "filled")
            .copy(onlyOn = FormFactor.PHONE, filledOnly = true, pinned = true))
        add(entry("Larger artwork in grids", "settings_larger_grid_artwork", SettingsScreen.APPEARANCE,
            "grid", "bigger", "larger", "tile", "cover size", "artwork size", "arpeggi", "density"))
        add(entry("Open On", "settings_open_on", SettingsScreen.APPEARANCE,
            "launch tab", "start on", "home", "library").copy(onlyOn = FormFactor.PHONE))
        add(entry("Hide Now Playing While Searching", "settings_hide_now_playing_while_searching",
            SettingsScreen.APPEARANCE, "search", "mini player", "hide the bar").copy(onlyOn = FormFactor.PHONE))
        add(entry("Album Titles", "settings_album_titles", SettingsScreen.APPEARANCE,
            "concise", "extended", "long names", "truncation").copy(onlyOn = FormFactor.PHONE))
        add(entry("Album Versions", "settings_album_versions", SettingsScreen.APPEARANCE,
            "edition", "deluxe", "remaster", "albumversion", "version tag", "show subtly", "hide version"))
        add(entry("Dim version text in song and album titles", "settings_dim_title_version",
            SettingsScreen.APPEARANCE, "version", "remastered", "live", "feat", "subtitle",
            "lighter", "smaller", "grey", "gray", "track title", "song title", "album title", "deluxe", "edition"))
        add(entry("Home Tiles", "settings_home_tiles", SettingsScreen.APPEARANCE,
            "compact", "large", "tile size", "home screen", "density", "smaller covers"))
        // The title ends with an ellipsis character, stored as part of the string. Any comparison
        // with a title that ends in three separate dots has to account for the difference.
        add(entry("Edit Quick Play…", "settings_edit_quick_play", SettingsScreen.APPEARANCE,
            "quick play", "customize quick play", "home tiles", "genre", "radio station",
            "playlist", "artist", "shortcut", "add tile", "shuffle mix", "random album"))
        add(entry("Show star ratings", "settings_show_star_rating", SettingsScreen.APPEARANCE,
            "rate", "rating", "stars"))
        add(entry("Show favorite button on rows", "settings_show_favourite_button", SettingsScreen.APPEARANCE,
            "heart", "like", "track rows"))
        add(entry("Compact song rows", "settings_compact_song_rows", SettingsScreen.APPEARANCE,
            "playlist", "cover", "artwork", "duration", "length", "dense", "minimal", "track rows"))
        // Desktop-only with a null resourceName, placed among rows that take no copy.
        add(entry("Show download button on rows", nameOf = null, screen = SettingsScreen.APPEARANCE,
            "download", "download icon", "offline", "track rows").copy(onlyOn = FormFactor.DESKTOP))
        add(entry("Show composers", "settings_show_composers", SettingsScreen.APPEARANCE,
            "composer", "classical", "written by", "songwriter", "album rows", "now playing"))
        add(entry("Song menu", "settings_song_menu", SettingsScreen.APPEARANCE,
            "context menu", "long press", "right click", "menu order", "reorder",
            "hide actions", "customize menu", "three dots", "more menu", "now playing menu"))
        add(entry("Show the close arrow in Now Playing", "settings_show_now_playing_close_arrow",
            SettingsScreen.APPEARANCE, "close", "arrow", "chevron", "dismiss", "now playing", "hide")
            .copy(onlyOn = FormFactor.PHONE))
        add(entry("Color intensity", "settings_colour_intensity", SettingsScreen.APPEARANCE,
            "colour", "color", "intensity", "strength", "blur", "tint", "slider", "transparency"))
        // Listed under the Appearance banner but built with SettingsScreen.JUMP, so its section
        // and gating follow JUMP, not APPEARANCE.
        add(entry("Jump Buttons", "settings_jump_buttons", SettingsScreen.JUMP,
            "skip", "seek", "10 seconds", "15 seconds", "30 seconds", "rewind", "fast forward", "audiobook"))

        // -- Artist Display ---------------------------------------------------
        add(entry("Artist Display", "settings_artist_display", SettingsScreen.ARTIST_DISPLAY,
            "song rows", "album artist", "track artist", "credits"))
        // The ARTIST_DISPLAY rows from here to Split On are phone-only except the streaming-badge
        // and play-count rows, which take no copy.
        add(entry("Show All Album Artists", "settings_show_all_album_artists", SettingsScreen.ARTIST_DISPLAY,
            "credits", "featured artists", "album artist").copy(onlyOn = FormFactor.PHONE))
        add(entry("Artist On Every Track", "settings_artist_on_every_track", SettingsScreen.ARTIST_DISPLAY,
            "compilation", "track artist", "repeat artist").copy(onlyOn = FormFactor.PHONE))
        add(entry("Combine Compilations", "settings_combine_compilations", SettingsScreen.ARTIST_DISPLAY,
            "merge", "various artists", "split album", "duplicate albums").copy(onlyOn = FormFactor.PHONE))
        add(entry("Mark Played Albums", "settings_mark_played_albums", SettingsScreen.ARTIST_DISPLAY,
            "badge", "checkmark", "played", "listened").copy(onlyOn = FormFactor.PHONE))
        add(entry("Show streaming source badges", "settings_show_streaming_source_badges", SettingsScreen.ARTIST_DISPLAY,
            "octo-fiesta", "deezer", "qobuz", "tidal", "streaming", "source", "badge", "pill"))
        add(entry("Show Play Counts", "settings_show_play_counts", SettingsScreen.ARTIST_DISPLAY,
            "play count", "plays", "counter", "times played", "statistics", "tracks"))
        // This row and the Index row below are phone-only, and both list "launcher", so a DESKTOP
        // search reaches neither.
        add(entry("Show in launcher search", "settings_launcher_search", SettingsScreen.ARTIST_DISPLAY,
            "spotlight", "system search", "index outside", "launcher").copy(onlyOn = FormFactor.PHONE))
        add(entry("Index", "settings_launcher_search_index", SettingsScreen.ARTIST_DISPLAY,
            "spotlight scope", "downloads only", "whole library", "launcher").copy(onlyOn = FormFactor.PHONE))
        add(entry("Split On", "settings_split_on", SettingsScreen.ARTIST_DISPLAY,
            "separator", "symbols", "genre split").copy(onlyOn = FormFactor.PHONE))

        // -- Sidebar -----------------------------------------------------------
        add(entry("Sidebar", nameOf = null, screen = SettingsScreen.SIDEBAR,
            "navigation", "hide rows", "reorder", "left panel"))
        // The SIDEBAR copy of Library Doctor has a null resourceName. Its keywords overlap the
        // LIBRARY_DATA copy's only partly, for example in "split albums" and "missing cover".
        add(entry("Library Doctor", nameOf = null, screen = SettingsScreen.SIDEBAR,
            "show in sidebar", "split albums", "tags", "album problems", "compilation", "missing cover"))
        add(entry("Show Library Doctor in the sidebar", nameOf = null, screen = SettingsScreen.SIDEBAR,
            "hide library doctor", "sidebar row"))
        // The SIDEBAR rows pass nameOf = null and take no copy, so none of them is narrowed here
        // by onlyOn or filledOnly.
        add(entry("Show filter button", nameOf = null, screen = SettingsScreen.SIDEBAR,
            "filter", "scope", "all music", "favorites", "downloads", "hide icon", "library header"))
        // The SIDEBAR copy of Pinned Tags keeps five keywords of the phone copy and swaps "library
        // row" for "sidebar row".
        add(entry("Pinned Tags", nameOf = null, screen = SettingsScreen.SIDEBAR,
            "album tags", "custom tags", "navidrome tags", "platform", "franchise",
            "sidebar row", "browse by tag"))

        // -- Now Playing ---------------------------------------------------------------
        add(entry("Now Playing", "settings_now_playing", SettingsScreen.NOW_PLAYING, "player screen", "full screen", "artwork", "background"))
        // This title and the rows below it belong to NOW_PLAYING, except where a row names another
        // screen, such as LYRICS or ARTIST_DISPLAY.
        add(entry("Show quality badge", "settings_show_quality_badge", SettingsScreen.NOW_PLAYING,
            "codec", "bitrate", "flac", "hi-res", "format badge", "hide badge", "quality"))
        add(entry("Badges under the progress bar", "settings_badges_under_scrubber", SettingsScreen.NOW_PLAYING,
            "time row", "under the bar", "play counts", "listeners", "badge").copy(onlyOn = FormFactor.PHONE))
        add(entry("Player Buttons", "settings_player_buttons", SettingsScreen.NOW_PLAYING,
            "buttons", "output", "up next", "lyrics", "sleep timer", "skip", "reorder", "hide", "customise", "customize", "transport"))
        // Built with NOW_PLAYING rather than ANDROID_AUTO, and phone-only. Its gating therefore
        // follows NOW_PLAYING's availability, not the Android Auto screen's.
        add(entry("Android Auto Buttons", "settings_android_auto_buttons", SettingsScreen.NOW_PLAYING,
            "car", "carplay", "android auto", "buttons", "shuffle", "repeat", "favorite", "automix", "skip").copy(onlyOn = FormFactor.PHONE))
        add(entry("Player badge style", "settings_player_badge_style", SettingsScreen.NOW_PLAYING,
            "detailed", "simple", "lossless", "hi-res", "badge", "quality", "tap"))
        add(entry("Bit depth and sample rate for Lossless", "settings_quality_depth_rate", SettingsScreen.NOW_PLAYING,
            "24/96", "16/44.1", "bitrate", "flac", "badge", "quality", "khz"))
        add(entry("Show status on the badge", "settings_quality_download_word", SettingsScreen.NOW_PLAYING,
            "download", "downloaded", "transcode", "offline", "status", "badge", "quality", "word"))
        add(entry("Show quality in song lists", "settings_show_quality_in_song_lists", SettingsScreen.NOW_PLAYING,
            "hi-res", "lossless", "quality", "badge", "album", "playlist", "tier"))
        add(entry("Show quality on album pages", "settings_quality_on_album_pages", SettingsScreen.NOW_PLAYING,
            "hi-res", "lossless", "quality", "badge", "album", "album name", "tier"))
        add(entry("Show quality in album grids", "settings_quality_in_album_grids", SettingsScreen.NOW_PLAYING,
            "hi-res", "lossless", "quality", "badge", "album", "grid", "tile", "tier"))
        add(entry("Open Now Playing when you come back", "settings_open_now_playing_on_return", SettingsScreen.NOW_PLAYING,
            "foreground", "return", "resume", "now playing", "notification").copy(onlyOn = FormFactor.PHONE))
        add(entry("Song cover for compilation tracks", "settings_compilation_song_cover", SettingsScreen.NOW_PLAYING,
            "compilation", "various artists", "cover", "artwork", "single", "last.fm", "now playing"))
        add(entry("My play count from", "settings_my_play_count_from", SettingsScreen.NOW_PLAYING,
            "show my play count", "my plays", "you chip", "play count", "navidrome", "last.fm", "scrobbles", "now playing"))
        // Sits under the Now Playing banner but is built with LYRICS as its section.
        add(entry("Lyrics", "player_lyrics", SettingsScreen.LYRICS,
            "karaoke", "word by word", "synced", "lrc", "romanisation", "romanization"))
        // The artist- and album-page rows from here to the concerts row use ARTIST_DISPLAY, even
        // though they follow the Now Playing banner. Filtering groups them with that screen.
        add(entry("Show Bio on Artist Pages", "settings_show_bio_on_artist_pages", SettingsScreen.ARTIST_DISPLAY,
            "biography", "about", "artist bio", "last.fm bio", "artist cover", "bigger cover"))
        add(entry("Show Top Songs on Artist Pages", "settings_show_top_songs_on_artist_pages", SettingsScreen.ARTIST_DISPLAY,
            "popular", "top tracks", "artist page", "your most played", "play counts"))
        add(entry("Show Most Played on Artist Pages", "settings_show_your_most_played", SettingsScreen.ARTIST_DISPLAY,
            "your most played", "play counts", "most played", "artist page"))
        add(entry("Show Bio on Album Pages", "settings_show_bio_on_album_pages", SettingsScreen.ARTIST_DISPLAY,
            "biography", "about", "album page", "hide bio", "notes"))
        add(entry("Popular songs", "settings_popular_songs", SettingsScreen.ARTIST_DISPLAY,
            "flame", "fire", "popular", "top songs", "hits", "plex", "last.fm", "listenbrainz",
            "album page", "track number"))
        add(entry("Group discography by release type", "settings_group_discography", SettingsScreen.ARTIST_DISPLAY,
            "discography", "release type", "album type", "sections", "live", "compilations", "singles",
            "eps", "one list", "grouping", "artist page"))
        add(entry("Show Upcoming Concerts on Artist Pages", "settings_show_upcoming_concerts", SettingsScreen.ARTIST_DISPLAY,
            "concerts", "songkick", "tickets", "tour"))
        // This entry and the next pass nameOf "player_lyrics", the same value the Lyrics entry
        // uses, so all three have the same resourceName.
        add(entry("Text size", "player_lyrics", SettingsScreen.LYRICS, "lyrics", "small", "medium", "large", "font"))
        add(entry("Active line color", "player_lyrics", SettingsScreen.LYRICS, "lyrics", "white", "accent", "color"))
        add(entry("Active-line style", "wizard_active_line_style", SettingsScreen.LYRICS,
            "karaoke", "highlight", "current line").copy(onlyOn = FormFactor.PHONE))
        add(entry("Animation", "settings_lyrics_animation", SettingsScreen.LYRICS,
            "lyrics", "smooth", "fast", "instant").copy(onlyOn = FormFactor.PHONE))
        add(entry("Second line", "settings_lyrics_second_line", SettingsScreen.LYRICS,
            "pronunciation", "translation", "romanization", "romaji", "furigana", "kana",
            "hiragana", "reading").copy(onlyOn = FormFactor.PHONE))
        add(entry("Blur distant lines", "settings_lyrics_blur_distant_lines", SettingsScreen.LYRICS,
            "blur", "sharp", "focus", "depth"))
        // Built with NOW_PLAYING, not LYRICS, so it is gated with the Now Playing rows even though
        // its keywords are about lyrics.
        add(entry("Look up missing lyrics online", "settings_look_up_missing_lyrics_online", SettingsScreen.NOW_PLAYING,
            "lrclib", "lyrics", "online lyrics", "fetch lyrics"))
        add(entry("Fit non-square artwork", "settings_fit_non_square_artwork", SettingsScreen.NOW_PLAYING,
            "crop", "fit", "square", "artwork", "letterbox", "whole covers").copy(onlyOn = FormFactor.PHONE))
        add(entry("Swipe the cover to change track", "settings_swipe_cover_to_change_track", SettingsScreen.NOW_PLAYING,
            "swipe", "gesture", "next track", "previous track").copy(onlyOn = FormFactor.PHONE))
        add(entry("Track artwork on radio", "settings_radio_track_artwork", SettingsScreen.NOW_PLAYING,
            "radio", "artwork", "cover", "station", "logo", "song"))
        // The phone copy of the swipe animation row. It has a resourceName and NOW_PLAYING as its
        // section, unlike the desktop copy under APPEARANCE.
        add(entry("Animate artwork when you swipe", "settings_animate_artwork_swipe", SettingsScreen.NOW_PLAYING,
            "artwork", "animation", "cover", "swipe", "drag", "tilt", "album art").copy(onlyOn = FormFactor.PHONE))
        add(entry("Animate artwork when the song changes", "settings_animate_artwork_change", SettingsScreen.NOW_PLAYING,
            "artwork", "animation", "cover", "track change", "next song", "album art").copy(onlyOn = FormFactor.PHONE))

        // -- Widgets & Android Auto ----------------------------------------------------------
        add(entry("Widgets", "settings_widgets", SettingsScreen.WIDGETS, "home screen", "glance", "section titles"))
        // The ANDROID_AUTO rows here and below take no copy, so their presence depends only on
        // ANDROID_AUTO.isAvailableOn for the form factor searched.
        add(entry("Customize Android Auto Home", "settings_customise_android_auto_home", SettingsScreen.ANDROID_AUTO,
            "car shelves", "reorder car", "hide in car", "carplay home"))

        // -- Language ----------------------------------------------------------------------------
        add(entry("Language", "settings_language", SettingsScreen.LANGUAGE, "locale", "translation", "jezik", "sprache"))

        // -- Last.fm -----------------------------------------------------------------------------
        add(entry("Last.fm", nameOf = null, screen = SettingsScreen.LAST_FM, "scrobble", "account", "connect", "loved", "charts"))
        // The gateway row is phone-only, while the other LAST_FM rows take no copy and are gated
        // only by their screen.
        add(entry("Last.fm gateway", "settings_lastfm_gateway", SettingsScreen.LAST_FM,
            "proxy", "mirror", "blocked", "alternative host").copy(onlyOn = FormFactor.PHONE))
        // A one-line call. The two strings after screen make up the whole keyword list.
        add(entry("Similar Albums on Album Detail", "settings_similar_albums_on_album_detail", SettingsScreen.LAST_FM, "shelf", "recommendations"))
        add(entry("Similar Artists on Artist and Album pages", "settings_similar_artists_on_artist_and_album_pages", SettingsScreen.LAST_FM, "shelf", "recommendations", "related artists"))
        add(entry("Listener counts on Now Playing", "settings_listener_counts_on_now_playing", SettingsScreen.LAST_FM, "play counts", "global listeners", "popularity"))
        add(entry("Show my play count", "settings_show_my_play_count", SettingsScreen.LAST_FM, "own plays", "you chip", "my scrobbles", "listener badge"))
        add(entry("Similar Tracks on Now Playing", "settings_similar_tracks_on_now_playing", SettingsScreen.LAST_FM, "shelf", "recommendations", "songs"))
        add(entry("Show on Last.fm context menu", "settings_show_on_lastfm_context_menu", SettingsScreen.LAST_FM, "long press", "open on last.fm"))
        add(entry("Made for You shelf", "settings_made_for_you_shelf", SettingsScreen.LAST_FM, "discover mix", "time machine", "replay", "home shelf"))
        add(entry("Your Last.fm shelf", "settings_your_lastfm_shelf", SettingsScreen.LAST_FM, "top artists", "top tracks", "home"))
        add(entry("Sync favorites with Last.fm", "settings_sync_favorites_with_lastfm", SettingsScreen.LAST_FM, "loved tracks", "stars", "hearts", "import loved"))

        // -- ListenBrainz rows --------------------------------------------------------
        add(entry("ListenBrainz", nameOf = null, screen = SettingsScreen.LISTEN_BRAINZ, "scrobble", "token", "connect", "listens", "musicbrainz"))
        // The LISTEN_BRAINZ rows after the first have resource names. The first row, above, passes
        // nameOf = null.
        add(entry("Your ListenBrainz shelf", "settings_your_listenbrainz_shelf", SettingsScreen.LISTEN_BRAINZ, "listen stats", "home"))
        add(entry("Show on ListenBrainz in menus", "settings_show_on_listenbrainz_in_menus", SettingsScreen.LISTEN_BRAINZ, "long press", "open on listenbrainz"))
        add(entry("Your Mixes on Home", "settings_your_mixes_on_home", SettingsScreen.LISTEN_BRAINZ, "weekly jams", "daily jams", "made for you", "shelf"))
        add(entry("Sync favorites with ListenBrainz", "settings_sync_favorites_with_listenbrainz", SettingsScreen.LISTEN_BRAINZ, "loved tracks", "stars", "hearts"))

        // -- Music Data -----------------------------------------------------------------------------
        add(entry("Music Data", "settings_music_data", SettingsScreen.MUSIC_DATA, "metadata", "enrichment", "biography", "similar artists", "tags"))
        // Phone-only, as are the source and AutoMix rows below it. The final MUSIC_DATA row takes
        // no copy.
        add(entry("Top tags on Artist pages", "settings_top_tags_on_artist_pages", SettingsScreen.MUSIC_DATA, "genres", "tag chips").copy(onlyOn = FormFactor.PHONE))
        add(entry("Preferred source", "settings_preferred_source", SettingsScreen.MUSIC_DATA,
            "best available", "enrichment", "data source", "similar artists from").copy(onlyOn = FormFactor.PHONE))
        add(entry("AutoMix seeds from", "settings_automix_seeds_from", SettingsScreen.MUSIC_DATA, "radio", "similar songs", "automix source").copy(onlyOn = FormFactor.PHONE))
        add(entry("Show source in shelf titles", "settings_show_source_in_shelf_titles", SettingsScreen.MUSIC_DATA,
            "last.fm", "listenbrainz", "label", "similar albums", "similar artists", "similar tracks",
            "hide source"))

        // -- Stats & Car ------------------------------------------------------------------------------
        add(entry("Stats", "settings_stats", SettingsScreen.STATS, "listening", "year in review", "replay", "top artists", "history"))
        // The resourceName carries a home_section prefix rather than settings_. It is stored
        // unchanged like any other name.
        add(entry("Year in Review", "home_section_year_in_review", SettingsScreen.STATS,
            "wrapped", "recap", "top artist", "listening totals").copy(onlyOn = FormFactor.PHONE))
        add(entry("Android Auto", "settings_android_auto", SettingsScreen.ANDROID_AUTO, "car", "driving", "head unit", "vehicle"))
        add(entry("Opens to", "settings_car_opens_to", SettingsScreen.ANDROID_AUTO,
            "android auto", "car", "starts", "launch", "home", "driving"))
        add(entry("Offline Mode while in Android Auto", "settings_car_offline_mode", SettingsScreen.ANDROID_AUTO,
            "android auto", "car", "offline", "downloaded only", "data"))
        // The screen argument is on its own line. Every string after it, through "silence", is a
        // keyword.
        add(entry("Never start playing when the car connects", "settings_car_never_start_on_connect",
            SettingsScreen.ANDROID_AUTO,
            "android auto", "car", "auto play", "autoplay", "starts by itself", "connect", "resume", "silence"))
        add(entry("Album Lists as Covers", "settings_car_album_covers", SettingsScreen.ANDROID_AUTO,
            "android auto", "car", "albums", "covers", "grid", "artwork", "list"))

        // -- Speakers ------------------------------------------------------------------------------------
        add(entry("Speakers", nameOf = null, screen = SettingsScreen.CAST,
            "cast", "upnp", "dlna", "renderer", "sonos",
            "marantz", "denon", "airplay").copy(onlyOn = FormFactor.DESKTOP))
        // Phone copy for the CAST screen. The Speakers row above is desktop-only with a null
        // resourceName, so at most one of the two passes for a formFactor.
        add(entry("Speakers on your network", "settings_speakers_on_your_network", SettingsScreen.CAST,
            "speakers", "dlna", "upnp", "cast", "renderer", "av receiver", "network streamer",
            "smart tv").copy(onlyOn = FormFactor.PHONE))

        // -- Watch & NaviSyncRock ----------------------------------------------------------------------------
        add(entry("Watch", "settings_watch", SettingsScreen.WATCH,
            "wear os", "wearable", "sync playlists", "send to watch"))
        // This row and the next are phone-only. The top Watch row takes no copy.
        add(entry("Watch Audio Quality", "settings_watch_audio_quality", SettingsScreen.WATCH,
            "wear os", "watch", "quality", "aac", "format", "bitrate").copy(onlyOn = FormFactor.PHONE))
        add(entry("Show downloaded only", "settings_watch_show_downloaded_only", SettingsScreen.WATCH,
            "wear os", "watch", "offline", "downloaded", "workout", "flight").copy(onlyOn = FormFactor.PHONE))
        // All ROCKBOX rows pass nameOf = null and take no copy. Apart from screen availability,
        // nothing in this file narrows them.
        add(entry("NaviSyncRock", nameOf = null, screen = SettingsScreen.ROCKBOX,
            "rockbox", "ipod", "usb", "sync", "transfer", "player"))
        add(entry("Send Format", nameOf = null, screen = SettingsScreen.ROCKBOX,
            "rockbox", "quality", "format", "mp3", "aac", "opus", "vorbis",
            "original", "no transcode", "kvalitet"))
        // Numeric strings in the keyword list are stored as text like any other keyword.
        add(entry("Bitrate", nameOf = null, screen = SettingsScreen.ROCKBOX,
            "rockbox", "quality", "kbps", "transcode", "192", "320"))
        add(entry("Album art size", nameOf = null, screen = SettingsScreen.ROCKBOX,
            "rockbox", "cover art", "artwork", "pixels", "thumbnail"))
        add(entry("On duplicate", nameOf = null, screen = SettingsScreen.ROCKBOX,
            "rockbox", "skip", "overwrite", "existing files", "replace"))
        add(entry("Automatic Sync", nameOf = null, screen = SettingsScreen.ROCKBOX,
            "rockbox", "auto sync", "automatic", "on connect", "plug in", "unattended", "repeat sync"))
        add(entry("Also read the player back to your server first", nameOf = null, screen = SettingsScreen.ROCKBOX,
            "rockbox", "scrobbles", "plays", "read back", "import playlists", "device to server"))
        add(entry("Tracks at once", nameOf = null, screen = SettingsScreen.ROCKBOX,
            "rockbox", "parallel", "concurrent", "at the same time", "lanes", "faster", "speed"))

        // -- Downloads ---------------------------------------------------------------------------------
        add(entry("Downloads & Storage", "settings_downloads_storage", SettingsScreen.DOWNLOADS, "space", "disk", "cache", "delete downloads", "storage"))
        // This row and Keep streamed songs take no copy. The other DOWNLOADS rows are split
        // between DESKTOP and PHONE by onlyOn.
        add(entry("Cache artwork", nameOf = null, screen = SettingsScreen.DOWNLOADS, "covers", "images", "artwork cache"))
        // Desktop-only, with a null resourceName. The phone-side Cache size limit row has a
        // resourceName and is phone-only, so at most one passes for a formFactor.
        add(entry("Cache limit", nameOf = null, screen = SettingsScreen.DOWNLOADS,
            "size", "megabytes", "gigabytes", "clear cache").copy(onlyOn = FormFactor.DESKTOP))
        add(entry("Keep streamed songs", nameOf = null, screen = SettingsScreen.DOWNLOADS, "auto save", "cache music", "offline copy"))
        // The copy call sits at the end of a one-line entry and applies to the built entry as a
        // whole.
        add(entry("Songs Kept Ready", "settings_songs_kept_ready", SettingsScreen.DOWNLOADS, "prefetch", "cache ahead", "upcoming songs", "cellular", "mobile data", "read ahead").copy(onlyOn = FormFactor.PHONE))
        // Desktop-only; it also carries "download folder" as a keyword identical to its title in
        // lower case.
        add(entry("Download folder", nameOf = null, screen = SettingsScreen.DOWNLOADS,
            "download folder", "location", "external drive", "disk", "storage", "move downloads").copy(onlyOn = FormFactor.DESKTOP))
        add(entry("Download ahead on cellular", "settings_download_ahead_on_cellular", SettingsScreen.DOWNLOADS, "prefetch", "mobile data", "metered", "buffer").copy(onlyOn = FormFactor.PHONE))
        add(entry("Offline downloads", "settings_offline_downloads", SettingsScreen.DOWNLOADS,
            "storage used", "downloaded tracks", "disk space").copy(onlyOn = FormFactor.PHONE))
        add(entry("Browse downloaded music", "settings_browse_downloaded_music", SettingsScreen.DOWNLOADS,
            "downloads", "offline music", "downloaded albums").copy(onlyOn = FormFactor.PHONE))
        add(entry("Download queue", "settings_download_queue", SettingsScreen.DOWNLOADS,
            "progress", "active downloads", "pending").copy(onlyOn = FormFactor.PHONE))
        add(entry("Concurrent downloads", "settings_concurrent_downloads", SettingsScreen.DOWNLOADS,
            "parallel", "simultaneous", "download speed").copy(onlyOn = FormFactor.PHONE))
        add(entry("Artwork cache", "settings_artwork_cache", SettingsScreen.DOWNLOADS,
            "covers size", "image storage").copy(onlyOn = FormFactor.PHONE))
        // The phone counterpart of Cache limit, with its own keyword list and resourceName.
        add(entry("Cache size limit", "settings_cache_size_limit", SettingsScreen.DOWNLOADS,
            "gb", "disk", "storage cap", "limit").copy(onlyOn = FormFactor.PHONE))
        add(entry("Cache", "settings_cache", SettingsScreen.DOWNLOADS,
            "metadata cache", "image cache", "clear cache").copy(onlyOn = FormFactor.PHONE))
        add(entry("Delete all downloads", "settings_delete_all_downloads", SettingsScreen.DOWNLOADS,
            "remove", "purge", "free space", "clear downloads").copy(onlyOn = FormFactor.PHONE))
        add(entry("Delete artwork only", "settings_delete_artwork_only", SettingsScreen.DOWNLOADS,
            "clear covers", "purge artwork").copy(onlyOn = FormFactor.PHONE))

        // -- About -------------------------------------------------------------------------------------------
        add(entry("Licence", nameOf = null, screen = SettingsScreen.LICENCE, "license", "key", "activate", "purchase", "buy"))
        // Share Settings, Export Settings… and Import Settings… all list "export" or "import".
        // They remain three separate ABOUT entries with distinct resource names.
        add(entry("Share Settings", "shared_settings_title", SettingsScreen.ABOUT,
            "export", "import", "copy settings", "send settings", "qr code", "link",
            "same settings", "other users", "family", "setup"))
        // Both this row and the next list "transfer" and "new phone". Their keyword lists are
        // copied separately, so editing one leaves the other unchanged.
        add(entry("Export Settings…", "settings_export_settings", SettingsScreen.ABOUT,
            "export", "backup", "back up", "save settings", "file", "json", "transfer", "new phone"))
        add(entry("Import Settings…", "settings_import_settings", SettingsScreen.ABOUT,
            "import", "restore", "backup", "load settings", "file", "json", "transfer", "new phone"))
        // Passes nameOf = null and takes no copy, so it is gated by ABOUT alone.
        add(entry("Version", nameOf = null, screen = SettingsScreen.ABOUT, "build", "release", "update", "what's new"))
        add(entry("What's New & Tips", "settings_whats_new_and_tips", SettingsScreen.ABOUT,
            "changelog", "release notes", "did you know", "whats new").copy(onlyOn = FormFactor.PHONE))
        // Takes no copy, while What's New & Tips above is phone-only. On DESKTOP, only this row of
        // the two can pass entriesFor.
        add(entry("Show What's New after an update", "settings_show_whats_new_after_update", SettingsScreen.ABOUT,
            "whats new", "changelog", "release notes", "update", "pop up", "popup",
            "sheet", "carplay"))
        add(entry("Run Setup Again", "settings_run_setup_again_titlecase", SettingsScreen.ABOUT, "wizard", "onboarding", "setup"))
        add(entry("Acknowledgements", "settings_acknowledgements", SettingsScreen.ABOUT, "licences", "open source", "credits", "third party"))
        add(entry("Privacy", "settings_privacy", SettingsScreen.ABOUT, "policy", "data", "tracking"))
        // Passes nameOf = null and takes no copy. It stays as long as ABOUT is available.
        add(entry("More From Jordan Vale", nameOf = null, screen = SettingsScreen.ABOUT, "other apps", "developer"))
        // Phone copy on the KEYBOARD_SHORTCUTS screen. The desktop copy below uses ABOUT, so the
        // same title points at different screens per platform.
        add(entry("Keyboard Shortcuts", "settings_keyboard_shortcuts", SettingsScreen.KEYBOARD_SHORTCUTS,
            "keys", "hardware keyboard", "hotkeys", "tablet").copy(onlyOn = FormFactor.PHONE))
        // Desktop copy with a null resourceName. With onlyOn = DESKTOP against PHONE above, at
        // most one Keyboard Shortcuts entry passes for a formFactor.
        add(entry("Keyboard Shortcuts", nameOf = null, screen = SettingsScreen.ABOUT,
            "keys", "hotkeys", "hotkey", "key mapping", "key mappings", "remap", "keybindings").copy(onlyOn = FormFactor.DESKTOP))
    }

    /**
     * Unlike search, this function has no default for includeFilledOnly. The conditions are joined
     * with &&, so isAvailableOn runs for every entry and the later checks run only for entries it
     * accepts. Worked case, PHONE with includeFilledOnly = false, assuming each entry's screen is
     * available: Set Up TV is kept, Speakers (DESKTOP) fails onlyOn, and Fade the cover into the
     * page fails the filledOnly check. filter keeps catalog order and returns a new list each
     * call. Keywords, pinned and landsOn play no part here.
     */
    fun entriesFor(
        formFactor: FormFactor,
        includeFilledOnly: Boolean,
    ): List<SettingsSearchEntry> =
        entries.filter { entry ->
            // Screen must exist on this platform, the entry must not be limited to
            // another one, and filled-only entries need includeFilledOnly.
            entry.section.isAvailableOn(formFactor) &&
                (entry.onlyOn == null || entry.onlyOn == formFactor) &&
                (!entry.filledOnly || includeFilledOnly)
        }

    /**
     * Every settings entry matching [query] on [formFactor]; empty when the query is
     * blank.
     *
     * [label] turns a [SettingsScreen] into the text matched along with the entry;
     * by default it is the screen's enum name.
     */
    fun search(
        query: String,
        formFactor: FormFactor,
        includeFilledOnly: Boolean = true,
        label: (SettingsScreen) -> String = { it.name },
    ): List<SettingsSearchEntry> {
        // isBlank is true both for "" and for whitespace-only text such as "   ", so those return
        // here before entriesFor runs, and label is never called. A query with any non-whitespace
        // character goes on unchanged, since nothing here trims it.
        if (query.isBlank()) {
            return emptyList()
        }
        // label is called once for each entry that survives entriesFor, with that entry's section.
        // Its text goes to matches together with the untrimmed query. With the default label, a
        // PLAYBACK entry is matched alongside the string "PLAYBACK". Both filters keep order, so
        // results follow the catalog. includeFilledOnly defaults to true here, so filled-only
        // entries are searched unless the caller passes false.
        return entriesFor(formFactor, includeFilledOnly)
            .filter { it.matches(query, label(it.section)) }
    }

    /**
     * nameOf is stored unchanged as resourceName, null included. The vararg keywords are copied
     * into a List, so later writes to the array do not reach the entry. A call with no keywords
     * gives an empty list. onlyOn, landsOn, landsOnOnlyOn, filledOnly and pinned are never set
     * here, and call sites add them with copy.
     */
    private fun entry(
        title: String,
        nameOf: String?,
        screen: SettingsScreen,
        vararg keywords: String,
    ): SettingsSearchEntry =
        SettingsSearchEntry(
            title = title,
            resourceName = nameOf,
            keywords = keywords.toList(),
            section = screen,
        )
}
