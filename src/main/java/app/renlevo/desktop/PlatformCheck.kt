package app.renlevo.desktop

object PlatformCheck {
    /**
     * Read once; a missing os.name counts as not Linux, and matching ignores case.
     */
    private val isLinux = (System.getProperty("os.name") ?: "").lowercase().contains("linux")

    // The expected code is 5 on Linux and 3 elsewhere.
    fun matchesState(code: Int, linux: Boolean = isLinux): Boolean =
        code == if (linux) 5 else 3
}
