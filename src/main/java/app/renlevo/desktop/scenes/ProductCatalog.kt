package app.renlevo.desktop.scenes

/**
 * Products shown on the "Other Apps" page. Which RenleVo listings appear depends on the
 * operating system the app is running on.
 */
object ProductCatalog {

    /**
     * These entries come first in every list listings returns, on either branch, and they keep
     * the order written here. All three point at the App Store, and none of them depends on the
     * operating system.
     */
    private val personalApps = listOf(
        DeveloperApp(
            "NaviFin",
            "The native Apple client for Jellyfin.",
            "navifin-icon.png",
            paragraphs = listOf(
                "NaviFin is a premium, native Jellyfin client built in Swift and SwiftUI for every Apple device. " +
                    "It connects to your own Jellyfin server and plays your whole library: movies, TV shows, music and " +
                    "Live TV, in an interface that feels at home on each platform.",
                "Under the hood it runs a hybrid AVPlayer + VLC engine, so it plays virtually anything you throw at it, " +
                    "including the formats other clients choke on. It downloads subtitles automatically, gives you full " +
                    "manual control over audio and subtitle tracks, and remembers where you left off across all your devices.",
                "It is built with the same philosophy as RenleVo: native, fast, private, and yours. It talks only " +
                    "to the server you sign into.",
            ),
            highlights = listOf(
                "Native on Apple TV, Mac, iPad and iPhone, one Universal Purchase",
                "Hybrid AVPlayer + VLC engine plays virtually any format",
                "Movies, TV, music and Live TV from your own Jellyfin server",
                "Automatic subtitle download, with full manual track control",
                "Resume across devices, with a premium, focus-friendly player",
            ),
            platforms = "Apple TV, Mac, iPad, iPhone",
            price = "$6.99 one-time, no subscription",
            ctaTitle = "Get it on the App Store",
            url = "https://apps.apple.com/app/navifin/idAPP_STORE_ID",
        ),
        DeveloperApp(
            "NaviPen",
            "Your notes, on your own server.",
            "navipen-icon.png",
            paragraphs = listOf(
                "NaviPen is a notes app for iPhone, iPad and Mac. It keeps your notes on a server you already run: " +
                    "Joplin Server, Nextcloud, WebDAV or Memos. Notes can also stay only on your device.",
                "The file stays plain Markdown, and on screen you see formatted text: checklists, headings, quotes " +
                    "and code, with photos, scans, files and drawings right where you put them. On iPad you can write " +
                    "and draw with Apple Pencil.",
                "It is built with the same philosophy as RenleVo: native, private, and yours. No account with us, " +
                    "no ads, no tracking. Everything works offline and syncs when you are back.",
            ),
            highlights = listOf(
                "Joplin Server, Nextcloud Notes, WebDAV and Memos, more than one account",
                "Plain Markdown in the file, formatted text on screen",
                "Apple Pencil handwriting, and drawing on photos and scans",
                "Lock a note with Face ID, Touch ID or your passcode",
                "Works offline, with Shortcuts, Spotlight and a Mac menu bar note",
            ),
            platforms = "Mac, iPad, iPhone",
            price = "Free for 14 days, then a one-time $5.99 unlock",
            ctaTitle = "Get it on the App Store",
            url = "https://apps.apple.com/app/navipen/idAPP_STORE_ID",
        ),
        DeveloperApp(
            "Feltime",
            "A calm visual timer for ADHD and time blindness.",
            "feltime-icon.png",
            paragraphs = listOf(
                "Feltime is a calm, beautiful timer made for ADHD and time blindness. Instead of a number counting " +
                    "down to one jarring alarm, you set a length and watch time physically drain away as a slow, gentle " +
                    "shape, so you can feel time passing at a glance.",
                "It has three modes (Focus, Awareness and Ambient), 24 visual styles and 20 color palettes, gentle " +
                    "interval and end chimes, statistics and achievements, premium sounds and haptics, and custom " +
                    "end-of-focus messages.",
                "There is a Live Activity, Dynamic Island and Home Screen widget, plus a full Apple Watch app. " +
                    "And it is 100% on-device: no account, no network, no analytics.",
            ),
            highlights = listOf(
                "Watch time drain as a slow, beautiful shape, not a number",
                "Three modes: Focus, Awareness, Ambient",
                "24 visual styles, 20 palettes, gentle interval + end chimes",
                "Live Activity, Dynamic Island, Home Screen widget, Apple Watch app",
                "100% on-device: no account, no network, no analytics",
            ),
            platforms = "iPhone, Apple Watch",
            price = "Free, with a one-time $6.99 unlock",
            ctaTitle = "Get it on the App Store",
            url = "https://apps.apple.com/us/app/feltime/idAPP_STORE_ID",
        ),
    )

    /**
     * This listing is absent from allListings, so it is returned only when the OS name contains
     * "windows". A machine already running Linux, and a Mac, never sees it. When it is shown, it
     * sits after the personal apps and before the RenleVo listings. It shares its icon file with
     * both entries in beatListings.
     */
    private val linuxListing = DeveloperApp(
        "RenleVo for Linux",
        "The same RenleVo, on your Linux desktop.",
        "renlevo-crossplatform-icon.png",
        paragraphs = listOf(
            "RenleVo for Linux is a real desktop application, written in Kotlin with Compose Multiplatform. " +
                "It is not a web page in a window and it is not Electron. It draws its own window, remembers " +
                "where you put it, and answers your keyboard's play and skip keys over MPRIS.",
            "It plays the same library from the same server, downloads for offline, shows time-synced lyrics, " +
                "and has a 10-band equalizer and a pin-on-top Mini Player. It is built for a server sitting " +
                "behind a reverse proxy, mTLS or Tailscale, not just a plainly exposed one.",
            "It can also sync your library to a Rockbox iPod, which is a paid add-on on the Mac and free here. " +
                "The whole app is free, and ships as a single AppImage for x86_64 and ARM64, so it runs on a " +
                "Raspberry Pi and on Asahi too.",
        ),
        highlights = listOf(
            "A native desktop app in Kotlin and Compose, not Electron",
            "Time-synced lyrics, a 10-band equalizer and a pin-on-top Mini Player",
            "Offline downloads, MPRIS media keys and directory browsing",
            "NaviSyncRock sync to a Rockbox iPod, free on Linux",
            "One self-contained AppImage for x86_64 and ARM64",
        ),
        platforms = "Linux x86_64 and ARM64",
        price = "Free, in open beta",
        ctaTitle = "See RenleVo for Linux",
        url = "https://renlevo.example/linux",
    )

    /**
     * The RenleVo listings come last on both branches, after linuxListing when it is present.
     * Moving an entry between this list and personalApps changes its position on every OS, because
     * both branches concatenate the lists in the same order.
     */
    private val beatListings = listOf(
        DeveloperApp(
            "RenleVo for Apple",
            "The same RenleVo, native on every Apple device.",
            "renlevo-crossplatform-icon.png",
            paragraphs = listOf(
                "RenleVo for Apple is built in SwiftUI for each device, not a wrapped web view. It runs on " +
                    "iPhone, iPad, Mac, Apple TV and Apple Watch, plus CarPlay, and plays your library from your " +
                    "own Navidrome, Airsonic-Advanced, Gonic or OpenSubsonic server.",
                "It has time-synced lyrics, internet radio, offline pinning and a 10-band equalizer. On the Mac " +
                    "a Mini Player pins on top of any window, and in the car CarPlay voice search understands " +
                    "all 12 app languages.",
                "One $5.99 Universal Purchase covers all five platforms, with no subscription. It has no " +
                    "backend, no analytics and no tracking, and talks only to the server you run.",
            ),
            highlights = listOf(
                "Native on iPhone, iPad, Mac, Apple TV and Apple Watch, plus CarPlay",
                "Time-synced lyrics, internet radio and a 10-band equalizer",
                "Offline pinning: the library browses offline, not just plays",
                "CarPlay voice search in 12 languages, against your own library",
                "No backend, no analytics, no tracking",
            ),
            platforms = "iPhone, iPad, Mac, Apple TV, Apple Watch, CarPlay",
            price = "$5.99 one-time, no subscription",
            ctaTitle = "Get it on the App Store",
            url = "https://apps.apple.com/app/renlevo/idAPP_STORE_ID",
        ),
        DeveloperApp(
            "RenleVo for Android",
            "The same RenleVo, written natively for Android.",
            "renlevo-crossplatform-icon.png",
            paragraphs = listOf(
                "RenleVo for Android is finished and running as a closed beta. It is written natively, not a " +
                    "web page in a shell, and it carries the same library, the same offline downloads and the " +
                    "same word by word lyrics you already know.",
                "The phone comes first, with the watch, the television and the car behind it.",
                "The same rule applies there as everywhere else: your music, your server, nothing phoning home. " +
                    "No release date has been announced yet, and the beta is open to anyone who asks.",
            ),
            highlights = listOf(
                "Written natively, not a web page in a shell",
                "The same library, offline downloads and word by word lyrics",
                "The phone first, with the watch, the television and the car behind it",
                "Your music, your server, nothing phoning home",
                "A closed beta, open to anyone who asks",
            ),
            platforms = "Phone, watch, television and car",
            price = "Closed beta, testers wanted",
            ctaTitle = "Join the closed beta",
            url = "https://renlevo.example/beta",
        ),
    )

    /**
     * Built once, when the object is first used, from the three personal apps followed by the two
     * RenleVo listings, so it holds five entries and never includes linuxListing. listingsFor
     * returns this same list on every non-Windows call, while the Windows branch joins a new
     * six-entry list on each call. The os argument defaults to System.getProperty("os.name") and
     * is read again on every call, so a caller can pass any name to test either branch. A null
     * name becomes an empty string through orEmpty, and that can never contain "windows", so it
     * gets these five entries. The match is a case-insensitive substring test: "Windows 11" takes
     * the Windows branch, while "Linux" and "Mac OS X" both end up here.
     */
    private val allListings = personalApps + beatListings

    /** What this build's "Other Apps" catalog lists. */
    fun listings(os: String? = System.getProperty("os.name")): List<DeveloperApp> =
        when {
            // On Windows the Linux listing is shown as well.
            os.orEmpty().contains("windows", ignoreCase = true) -> personalApps + linuxListing + beatListings
            else -> allListings
        }
}
