package app.renlevo.desktop.rockbox

/**
 * Ejects an iPod mount per-OS: `gio mount -u` outside Windows, and on Windows
 * the Shell `Eject` verb on the drive, run through PowerShell.
 *
 * A failure comes back as the command's own message (gio says why, e.g. that
 * the folder is no mount), for the caller to show.
 */
object Ejector {
    /** Ejects the iPod mounted at [path] (e.g. `/Volumes/iPod`); null when it went, else why not. */
    fun eject(path: String): String? {
        val command = buildEjectCommand(path)
        if (command.isEmpty()) return null
        // waitFor blocks the caller until the process exits; a non-zero exit gives its output.
        return runCatching {
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText().trim()
            output.ifEmpty { "Could not eject $path" }.takeIf { process.waitFor() != 0 }
        }.getOrElse { it.message ?: "Could not eject $path" }
    }

    /**
     * The argv [eject] runs for [path], or an empty list when [path] is blank
     * on Windows. Kept separate from [eject] so the per-OS command selection
     * can be checked without exec-ing a process.
     */
    fun buildEjectCommand(
        path: String,
        windows: Boolean = RockboxVolumes.isWindows(),
    ): List<String> {
        // Outside Windows the path is passed unchanged, with no blank check.
        if (!windows) {
            return listOf("gio", "mount", "-u", path)
        }

        // Names the drive inside "This PC" (Shell folder 17) and invokes its
        // Eject verb. Trailing separators are stripped so `"E:\\"` and
        // `"E:\"` both name the same drive.
        val drive = path.trimEnd('\\', '/')
        // A path of only separators, such as "\\", trims to blank and yields no command, so eject
        // does nothing.
        if (drive.isBlank()) return emptyList()

        // The path goes into a single-quoted PowerShell string, where a
        // literal `'` is escaped by doubling it.
        val escaped = drive.replace("'", "''")
        val script = "(New-Object -comObject Shell.Application)" +
            ".Namespace(17).ParseName('$escaped').InvokeVerb('Eject')"
        // -NonInteractive stops PowerShell from prompting, which would otherwise leave waitFor
        // hanging.
        return listOf(
            "powershell",
            "-NoProfile",
            "-NonInteractive",
            "-Command",
            script,
        )
    }
}
