package app.renlevo.desktop.scenes

import app.renlevo.desktop.data.DesktopSettings

/**
 * Whether one title of the page is switched on.
 */
fun isVisible(settings: DesktopSettings, section: HomeSection): Boolean = when (section) {
    // Six sections each read their own flag. All others fall through to the hidden lists, and a
    // section with a fixedTitle shows only when it is absent from both lists.
    HomeSection.MADE_FOR_YOU -> settings.showMadeForYouShelf
    HomeSection.YOUR_LAST_FM -> settings.showYourLastFmShelf
    HomeSection.YOUR_MIXES -> settings.showYourMixesOnHome
    HomeSection.YOUR_LISTEN_BRAINZ -> settings.showYourListenBrainzShelf
    HomeSection.NOW_PLAYING_ON_SERVER -> settings.showNowPlayingOnServer
    HomeSection.CUSTOM_ROWS -> settings.showCustomHomeRows
    else -> section.name !in settings.hiddenHomeSections &&
        (section.fixedTitle?.let { it !in settings.hiddenSmartShelves } ?: true)
}

/** The settings with one title switched on or off, in whichever store holds it. */
fun withToggled(settings: DesktopSettings, section: HomeSection, visible: Boolean): DesktopSettings =
    when (section) {
        // Each flag is written alone, and both hidden lists stay as they are for these six.
        HomeSection.MADE_FOR_YOU -> settings.copy(showMadeForYouShelf = visible)
        HomeSection.YOUR_LAST_FM -> settings.copy(showYourLastFmShelf = visible)
        HomeSection.YOUR_MIXES -> settings.copy(showYourMixesOnHome = visible)
        HomeSection.YOUR_LISTEN_BRAINZ -> settings.copy(showYourListenBrainzShelf = visible)
        HomeSection.NOW_PLAYING_ON_SERVER -> settings.copy(showNowPlayingOnServer = visible)
        HomeSection.CUSTOM_ROWS -> settings.copy(showCustomHomeRows = visible)
        else -> settings.copy(
            hiddenHomeSections = settings.hiddenHomeSections.let {
                // Hiding MOST_PLAYED adds the string "MOST_PLAYED", and showing it again removes
                // it. This is the same key isVisible checks.
                if (visible) it - section.name else it + section.name
            },
            // Switching a section on also unhides its smart shelf title; switching it off
            // leaves that store as it is.
            hiddenSmartShelves = section.fixedTitle?.let { title ->
                if (visible) settings.hiddenSmartShelves - title else settings.hiddenSmartShelves
            } ?: settings.hiddenSmartShelves,
        )
    }

/** The settings with Home's layout as it first was: the default order, and each section shown or hidden as by default. */
fun withDefaultHomeLayout(settings: DesktopSettings): DesktopSettings = DesktopSettings().let { d ->
    settings.copy(homeSectionOrder = d.homeSectionOrder, hiddenHomeSections = d.hiddenHomeSections, hiddenSmartShelves = d.hiddenSmartShelves,
        showMadeForYouShelf = d.showMadeForYouShelf, showYourLastFmShelf = d.showYourLastFmShelf, showYourMixesOnHome = d.showYourMixesOnHome,
        showYourListenBrainzShelf = d.showYourListenBrainzShelf, showNowPlayingOnServer = d.showNowPlayingOnServer, showCustomHomeRows = d.showCustomHomeRows)
}
