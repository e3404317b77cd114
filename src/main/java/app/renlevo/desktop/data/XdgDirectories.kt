package app.renlevo.desktop.data

import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Resolves the XDG Base Directory layout for the RenleVo desktop app.
 *
 * Depends only on an environment lookup delegate and a user home string, so both can be
 * injected in tests.
 *
 * ### Resolution order for each directory (`*_HOME` env var):
 * 1. If the environment variable is non-empty and resolves to a valid absolute path via
 *    [Paths.get], it wins (normalized).
 * 2. Otherwise — unset, empty, a relative path, or a string [Paths.get] cannot parse —
 *    fall back to the default under the user's home directory
 *    (`~/.config`, `~/.cache`, `~/.local/share` respectively).
 *
 * If the user home is empty or cannot be parsed, the absolute current working directory
 * is used as the base instead of throwing.
 */
class XdgDirectories(
    private val environment: (String) -> String? = System::getenv,
    private val userHome: String? = System.getProperty("user.home"),
) {
    /** `$XDG_CONFIG_HOME` or, if unset/empty/relative, `~/.config`. */
    fun configHome(): Path = resolveDir("XDG_CONFIG_HOME", listOf(".config"))

    /** `$XDG_CACHE_HOME` or, if unset/empty/relative, `~/.cache`. */
    fun cacheHome(): Path = resolveDir("XDG_CACHE_HOME", listOf(".cache"))

    /** `$XDG_DATA_HOME` or, if unset/empty/relative, `~/.local/share`. */
    fun dataHome(): Path = resolveDir("XDG_DATA_HOME", listOf(".local", "share"))

    /** `<configHome>/renlevo`. */
    fun configDir(): Path = configHome().resolve("renlevo")

    /** `<cacheHome>/renlevo`. */
    fun cacheDir(): Path = cacheHome().resolve("renlevo")

    /** `<dataHome>/renlevo`. */
    fun dataDir(): Path = dataHome().resolve("renlevo")

    private fun resolveDir(envVar: String, homeRelativeParts: List<String>): Path {
        val raw = environment(envVar)
        // Null and "" both skip the override. A value of spaces is not empty, so it reaches
        // Paths.get, and there it is rejected as either relative or unparsable.
        if (!raw.isNullOrEmpty()) {
            val parsed = try {
                Paths.get(raw)
            } catch (_: InvalidPathException) {
                null
            }
            // A relative value such as XDG_CONFIG_HOME=conf falls back to ~/.config rather than
            // resolving against the working directory.
            if (parsed != null && parsed.isAbsolute) {
                // Drops "." and ".." segments, e.g. /home/u/../v/.config becomes /home/v/.config.
                return parsed.normalize()
            }
        }
        var base = resolveHomeBase()
        for (part in homeRelativeParts) {
            base = base.resolve(part)
        }
        return base
    }

    private fun resolveHomeBase(): Path {
        // An empty home puts the defaults under the working directory, e.g. <cwd>/.config.
        if (userHome.isNullOrEmpty()) {
            return Paths.get("").toAbsolutePath()
        }
        return try {
            // The home string is used as given, relative or not, and is not normalized.
            Paths.get(userHome)
        } catch (_: InvalidPathException) {
            Paths.get("").toAbsolutePath()
        }
    }
}
