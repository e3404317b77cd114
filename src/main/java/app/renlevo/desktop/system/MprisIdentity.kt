package app.renlevo.desktop.system

/** Static identity reported by the root MPRIS interface. */
data class MprisIdentity(
    val identity: String = "RenleVo",
    /** Name of the `.desktop` file. */
    val desktopEntry: String = "renlevo",
    val supportedUriSchemes: List<String> = emptyList(),
    val supportedMimeTypes: List<String> = emptyList(),
    val canRaise: Boolean = true,
    val canQuit: Boolean = true,
)
