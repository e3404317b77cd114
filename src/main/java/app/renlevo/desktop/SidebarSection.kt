package app.renlevo.desktop

// Group of sidebar rows; [heading] is null for groups shown without one.
enum class SidebarSection(val heading: String?) {
    /**
     * TOP and BOTTOM both have a null heading, so heading can't tell sections apart.
     */
    TOP(null),
    LIBRARY("Library"),
    BOTTOM(null),
}
