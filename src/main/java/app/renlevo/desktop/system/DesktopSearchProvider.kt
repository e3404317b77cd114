/*
 * Publishes the app's search results to GNOME Shell over the session D-Bus. start finds an
 * installed .desktop id, exports an inner Provider object, claims the bus name and then writes the
 * provider ini file. stop undoes all of these steps and also cleans up after a failed start.
 * Provider answers each shell query by running SearchIndexBuilder again over the current
 * entries(), using deep links as result ids that GetResultMetas and ActivateResult map back to
 * entries.
 */
package app.renlevo.desktop.system

import app.renlevo.android.model.SearchIndexBuilder
import app.renlevo.android.model.SearchIndexBuilder.SearchEntry
import app.renlevo.android.model.SearchIndexBuilder.SearchEntryKind
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.logging.Level
import java.util.logging.Logger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * GNOME Shell search provider (protocol version 2). GNOME picks it up when the
 * provider file exists under `gnome-shell/search-providers/` and the named D-Bus
 * service is on the session bus.
 *
 * Result ids are the entries' deep links ([SearchEntry.deepLink]), so matching and
 * resolution stay with [SearchIndexBuilder]. If no `.desktop` entry is installed or
 * the D-Bus export fails, [start] returns false.
 */
class DesktopSearchProvider(
    private val entries: () -> List<SearchEntry>,
    private val onActivate: (SearchEntryKind, String) -> Unit,
    private val onLaunch: (String) -> Unit,
    private val dataHome: Path = defaultDataHome(),
) {
    private val logger = Logger.getLogger(DesktopSearchProvider::class.java.name)
    private val running = AtomicBoolean(false)
    /**
     * Kept so that stop can release the bus name and disconnect; it is null until a start gets
     * past requestBusName.
     */
    private var connection: DBusConnection? = null

    /** Exports on the session bus and (re)publishes the runtime provider file. */
    fun start(): Boolean {
        // A call made while already running returns at once without exporting again.
        if (running.get()) return true
        // Returns before any bus or file work, so nothing needs undoing here.
        val desktopId = resolveDesktopId(dataHome) ?: run {
            logger.log(Level.FINE, "no installed .desktop entry, search provider not published")
            return false
        }
        // An exception from connecting, exporting, claiming the name or writing the file lands in
        // getOrElse. There stop() tears down whatever was set up and deletes any file already
        // written.
        return runCatching {
            val bus = DBusConnectionBuilder.forSessionBus().build()
            bus.exportObject(OBJECT_PATH, Provider())
            bus.requestBusName(BUS_NAME)
            connection = bus
            // The file is written only after the name is claimed, so it is never published for an
            // unreachable service.
            writeProviderFile(desktopId)
            running.set(true)
            true
        }.getOrElse { error ->
            logger.log(Level.FINE, "search provider unavailable", error)
            stop()
            false
        }
    }

    fun stop() {
        // Each step is wrapped on its own so one failure does not skip the rest. With a null
        // connection the two bus calls do nothing.
        runCatching { Files.deleteIfExists(providerFile()) }
        runCatching { connection?.releaseBusName(BUS_NAME) }
        runCatching { connection?.disconnect() }
        connection = null
        running.set(false)
    }

    private fun providerFile(): Path =
        dataHome.resolve("gnome-shell/search-providers/$PROVIDER_FILE_NAME")

    private fun writeProviderFile(desktopId: String) {
        val file = providerFile()
        Files.createDirectories(file.parent)
        Files.writeString(
            file,
            """
            [Shell Search Provider]
            DesktopId=$desktopId
            BusName=$BUS_NAME
            ObjectPath=$OBJECT_PATH
            Version=2
            """.trimIndent() + "\n",
        )
    }

    private inner class Provider : SearchProvider2 {
        override fun getObjectPath(): String = OBJECT_PATH

        /**
         * Terms are joined with single spaces into one query, e.g. ["foo", "bar"] becomes "foo
         * bar".
         */
        override fun GetInitialResultSet(terms: Array<String>): Array<String> =
            matches(terms.joinToString(" "))

        /**
         * previousResults is ignored: the narrower search runs over all current entries again.
         */
        override fun GetSubsearchResultSet(
            previousResults: Array<String>,
            terms: Array<String>,
        ): Array<String> = matches(terms.joinToString(" "))

        override fun GetResultMetas(identifiers: Array<String>): Array<Map<String, Variant<*>>> {
            // Entries are fetched fresh on each call; associateBy keeps the last entry when two
            // share a deep link. Ids with no current entry are dropped, so the result can be
            // shorter than identifiers.
            val byDeepLink = entries().associateBy { it.deepLink() }
            return identifiers.mapNotNull { id ->
                val entry = byDeepLink[id] ?: return@mapNotNull null
                mutableMapOf<String, Variant<*>>(
                    "id" to Variant<String>(entry.deepLink()),
                    "name" to Variant<String>(entry.title),
                ).apply {
                    entry.subtitle?.let { put("description", Variant<String>(it)) }
                    // Every result gets the same icon name.
                    put("gicon", Variant<String>(DESKTOP_ICON))
                }
            }.toTypedArray()
        }

        override fun ActivateResult(identifier: String, terms: Array<String>, timestamp: UInt32) {
            // An identifier that parseDeepLink turns into null is ignored without any callback.
            SearchIndexBuilder.parseDeepLink(identifier)?.let { (kind, value) ->
                onActivate(kind, value)
            }
        }

        override fun LaunchSearch(terms: Array<String>, timestamp: UInt32) {
            onLaunch(terms.joinToString(" "))
        }

        /**
         * Yields at most RESULT_LIMIT (20) ids, in the order searchEntries returns them.
         */
        private fun matches(query: String): Array<String> =
            SearchIndexBuilder.searchEntries(entries(), query, RESULT_LIMIT)
                .map { it.deepLink() }
                .toTypedArray()
    }

    companion object {
        const val BUS_NAME = "app.renlevo.SearchProvider"
        const val OBJECT_PATH = "/app/renlevo/SearchProvider"
        /**
         * The file is named after the bus name, e.g. app.renlevo.SearchProvider.ini.
         */
        const val PROVIDER_FILE_NAME = "$BUS_NAME.ini"
        const val RESULT_LIMIT = 20
        private const val DESKTOP_ICON = "renlevo"

        /**
         * The `.desktop` id GNOME uses to resolve the provider file: the first entry, in
         * sorted order, whose name starts with `renlevo`. Searches `applications` under
         * [dataHome], then `/usr/share/applications`; returns null when none is found.
         */
        fun resolveDesktopId(dataHome: Path): String? =
            listOf(
                dataHome.resolve("applications"),
                Path.of("/usr/share/applications"),
            ).firstNotNullOfOrNull { dir ->
                runCatching {
                    // Files.list throws for a missing directory; runCatching turns that into null,
                    // so the search moves on to the next directory. The prefix check is
                    // case-insensitive, but the sort uses the original names. So
                    // "renlevo-beta.desktop" sorts before "renlevo.desktop", because '-' comes
                    // before '.'.
                    Files.list(dir).use { stream ->
                        stream
                            .map { it.fileName.toString() }
                            .filter { it.endsWith(".desktop") }
                            .filter { it.lowercase(Locale.ROOT).startsWith("renlevo") }
                            .sorted()
                            .findFirst()
                            .orElse(null)
                    }
                }.getOrNull()
            }

        /**
         * With XDG_DATA_HOME unset and a home of /home/u, the provider file lands at
         * /home/u/.local/share/gnome-shell/search-providers/app.renlevo.SearchProvider.ini.
         */
        fun defaultDataHome(): Path =
            System.getenv("XDG_DATA_HOME")
                ?.takeIf { it.isNotBlank() }
                ?.let(Path::of)
                ?: Path.of(System.getProperty("user.home"), ".local", "share")
    }
}
