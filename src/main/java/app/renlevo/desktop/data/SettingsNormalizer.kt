package app.renlevo.desktop.data

/**
 * The last step of reading settings.json: the ordered id lists (pins, sidebar and home order,
 * hidden entries, the library selection) keep each entry once, in its first place.
 */
object SettingsNormalizer {
    fun normalize(settings: DesktopSettings): DesktopSettings = settings.copy(
        pinnedPlaylistIds = settings.pinnedPlaylistIds.distinct(),
        pinnedTags = settings.pinnedTags.distinct(),
        sidebarOrder = settings.sidebarOrder.distinct(),
        hiddenDestinations = settings.hiddenDestinations.distinct(),
        homeSectionOrder = settings.homeSectionOrder.distinct(),
        hiddenHomeSections = settings.hiddenHomeSections.distinct(),
        selectedLibraryIds = settings.selectedLibraryIds.distinct(),
    )
}
