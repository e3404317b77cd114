package app.renlevo.desktop.data

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Resolves RenleVo's data, cache and state directories: the XDG layout from
 * [XdgDirectories] on non-Windows systems, `%APPDATA%` and `%LOCALAPPDATA%` on Windows.
 */
object AppDirectories {
    // A missing `os.name` counts as non-Windows.
    private val isWindows = System.getProperty("os.name").orEmpty().contains("windows", ignoreCase = true)

    /** Reused for its XDG directories, with the default environment lookup and user home. */
    private val paths = XdgDirectories()

    /** `%APPDATA%\NaviBeat` on Windows, `<configHome>/renlevo` elsewhere. */
    fun dataDir(): Path =
        if (isWindows) windowsRoamingDir() else paths.configDir()

    /** `%LOCALAPPDATA%\NaviBeat\cache` on Windows, `<cacheHome>/renlevo` elsewhere. */
    fun cacheDir(): Path =
        if (isWindows) windowsLocalDir().resolve("cache") else paths.cacheDir()

    /** `%LOCALAPPDATA%\NaviBeat` on Windows, `<dataHome>/renlevo` elsewhere. */
    fun stateDir(): Path =
        if (isWindows) windowsLocalDir() else paths.dataDir()

    /** `%APPDATA%\NaviBeat`, or `~\AppData\Roaming\NaviBeat` if the variable is unusable. */
    private fun windowsRoamingDir(): Path =
        windowsEnvDir("APPDATA") ?: userHomeDir().resolve("AppData").resolve("Roaming").resolve("RenleVo")

    /** `%LOCALAPPDATA%\NaviBeat`, or `~\AppData\Local\NaviBeat` if the variable is unusable. */
    private fun windowsLocalDir(): Path =
        windowsEnvDir("LOCALAPPDATA") ?: userHomeDir().resolve("AppData").resolve("Local").resolve("RenleVo")

    /** Guards against a blank value and a relative segment, either of which would resolve to a cwd-relative path. */
    private fun windowsEnvDir(name: String): Path? =
        System.getenv(name)
            ?.takeIf { it.isNotBlank() }
            ?.let { runCatching { Paths.get(it) }.getOrNull() }
            ?.takeIf { it.isAbsolute }
            ?.resolve("RenleVo")

    /** Read from `user.home`; a missing property resolves to an empty path. */
    private fun userHomeDir(): Path = Paths.get(System.getProperty("user.home").orEmpty())

    /**
     * On Windows, moves each XDG-style directory to its Windows location so existing data is
     * kept. Does nothing on other systems.
     *
     * A destination that already has content is left alone rather than overwritten.
     * Any error stops the migration silently.
     */
    fun migrateLayout() {
        // Elsewhere the source and destination of each pair are the same directory.
        if (!isWindows) return

        // The first uncaught error abandons the remaining pairs, and anything already moved stays
        // where it is.
        runCatching {
            listOf(
                paths.configDir() to dataDir(),
                paths.cacheDir() to cacheDir(),
                paths.dataDir() to stateDir(),
            ).forEach { (from, to) ->
                if (from == to || !Files.isDirectory(from)) return@forEach
                // A destination that exists but is empty still counts as free. Files.move then
                // throws FileAlreadyExistsException, so that case goes through the copy below.
                if (Files.exists(to) && Files.list(to).use { it.findFirst().isPresent }) return@forEach

                // Files.move does not create missing parents. The `?: to` covers a destination
                // that is a root.
                Files.createDirectories(to.parent ?: to)

                // When the move fails, copy the tree entry by entry instead.
                runCatching { Files.move(from, to) }.getOrElse {
                    // The copy path also handles a non-empty directory that cannot be moved to
                    // another file store. The source tree is left in place afterwards. Files.walk
                    // yields each directory before its contents.
                    Files.walk(from).use { stream ->
                        stream.forEach { source ->
                            val target = to.resolve(from.relativize(source).toString())
                            // A file that fails to copy does not stop the rest.
                            runCatching {
                                if (Files.isDirectory(source)) {
                                    Files.createDirectories(target)
                                } else {
                                    Files.createDirectories(target.parent)
                                    // Without REPLACE_EXISTING an existing target throws, and that
                                    // error is caught, so files already at the destination are
                                    // kept.
                                    Files.copy(source, target)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
