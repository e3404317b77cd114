package app.renlevo.desktop.system

import app.renlevo.android.model.AtkBusProbe
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Turns on the Java ATK bridge on Linux, either when asked for through `RENLEVO_A11Y` or
 * when AT-SPI reports that it is enabled. **Must run before the toolkit starts**: AWT
 * reads the assistive-technologies property when its `Toolkit` is created.
 *
 * The bridge class is looked up by name, never referenced, and its native libraries are
 * `System.load`ed from the directory found on `java.library.path` before it is turned on.
 */
object LinuxScreenReaderBridge {
    private const val BUS = "org.a11y.Bus"
    private const val PATH = "/org/a11y/bus"
    private const val IFACE = "org.a11y.Status"

    fun applyBeforeToolkit(
        osName: String? = System.getProperty("os.name"),
        alreadySet: String? =
            System.getProperty("javax.accessibility.assistive_technologies"),
        env: (String) -> String? = System::getenv,
        log: (String) -> Unit = { System.err.println(it) },
    ) {
        // A null os.name counts as not Linux, so the bridge stays off.
        if (osName == null || !osName.startsWith("Linux")) return
        if (alreadySet != null) return // a caller that set their own assistive technologies keeps them

        // With no wrapper directory on java.library.path there is nothing to load, so this returns
        // without logging.
        val wrapper = AtkBusProbe.findWrapperPath(
            System.getProperty("java.library.path"),
            File.pathSeparatorChar,
        ) { File(it).isFile } ?: return

        // askBus is passed as a function, so whether the bus is asked at all is left to
        // resolveMode.
        val mode = AtkBusProbe.resolveMode(env("RENLEVO_A11Y")) { askBus() }
        if (mode == AtkBusProbe.AccessibilityMode.Off) return

        val systemClassLoader = ClassLoader.getSystemClassLoader()
        if (runCatching {
                // initialize=false only checks that the class is present and does not run its
                // static initialiser; forceInit is where initialisation happens.
                Class.forName(
                    "org.GNOME.Accessibility.AtkWrapper",
                    false,
                    systemClassLoader,
                )
            }.isFailure
        ) {
            log(
                "RenleVo: screen reader requested, but the bridge jar is not on the class path",
            )
            return
        }

        // Every library must exist and load. The first one that is missing or fails stops the
        // setup, and the property is never set.
        for (library in AtkBusProbe.atkLibraries) {
            val file = File(wrapper, library)
            if (!file.isFile) {
                log(
                    "RenleVo: screen reader requested, but $library is missing from $wrapper",
                )
                return
            }
            // A library that fails to load leaves the bridge off.
            runCatching { System.load(file.absolutePath) }.onFailure {
                log("RenleVo: screen reader bridge not loaded: ${it.message}")
                return
            }
        }

        // Without xprop or dbus-send, initialise the bridge by hand first and keep it off
        // if that does not succeed.
        if (!File("/usr/bin/xprop").canExecute() ||
            !onPath("dbus-send", env)
        ) {
            // When that manual start fails, the property is left unset.
            if (!forceInit(systemClassLoader, log)) return
        }

        // This is set last, so the property only appears once every check above has passed; AWT
        // reads it when the Toolkit is created.
        System.setProperty("javax.accessibility.assistive_technologies", "org.GNOME.Accessibility.AtkWrapper")
        log(
            "RenleVo: screen reader bridge on (${
                if (mode == AtkBusProbe.AccessibilityMode.OnFromEnv) "RENLEVO_A11Y=1" else "AT-SPI is enabled"
            }; turn off with RENLEVO_A11Y=0)",
        )
    }

    /** Initialises the bridge class and runs `initAtk` if needed; true when accessibility ended up enabled. */
    private fun forceInit(loader: ClassLoader, log: (String) -> Unit): Boolean {
        return runCatching {
            val clazz = Class.forName("org.GNOME.Accessibility.AtkWrapper", true, loader)
            val field = clazz.getDeclaredField("accessibilityEnabled").apply { isAccessible = true }
            if (!field.getBoolean(null)) {
                clazz.getDeclaredMethod("initAtk").apply { isAccessible = true }.invoke(null)
            }
            field.getBoolean(null)
        }.onFailure {
            log("RenleVo: screen reader bridge could not start without xprop/dbus-send: $it")
        }.getOrDefault(false)
    }

    private fun onPath(tool: String, env: (String) -> String?): Boolean =
        env("PATH").orEmpty().split(File.pathSeparatorChar).any {
            File(it, tool).canExecute()
        }

    /**
     * Asks the accessibility bus for `IsEnabled` and `ScreenReaderEnabled`, trying
     * `busctl` first, then `gdbus`, then `dbus-send`.
     */
    private fun askBus(): AtkBusProbe.BusAnswer {
        // busctl reads both properties in one call. Its output is used only if it parses to
        // exactly two booleans; otherwise gdbus is tried.
        run(
            "busctl", "--user", "--auto-start=no", "--timeout=2",
            "get-property", BUS, PATH, IFACE,
            "IsEnabled", "ScreenReaderEnabled",
        )?.let { output ->
            AtkBusProbe.parseBooleanLines(output)
                ?.takeIf { it.size == 2 }
                ?.let { return AtkBusProbe.BusAnswer(it[0], it[1]) }
        }
        // gdbus is used only when it answers IsEnabled. Its ScreenReaderEnabled may still be null.
        // Otherwise both answers come from dbus-send.
        val isEnabled = askBusGdbus("IsEnabled")
        if (isEnabled != null) {
            return AtkBusProbe.BusAnswer(isEnabled, askBusGdbus("ScreenReaderEnabled"))
        }
        return AtkBusProbe.BusAnswer(
            askBusDbusSend("IsEnabled"),
            askBusDbusSend("ScreenReaderEnabled"),
        )
    }

    /** Runs a command and returns its output, or `null` on failure or when it has not exited within 2s. */
    private fun run(vararg cmd: String): String? = runCatching {
        val process = ProcessBuilder(*cmd)
            .redirectErrorStream(true)
            .start()
        // readText blocks until the process closes its output, so the 2s wait below counts only
        // from that point.
        val out = process.inputStream.bufferedReader().use { it.readText() }
        if (!process.waitFor(2, TimeUnit.SECONDS)) {
            process.destroy()
            return@runCatching null
        }
        out
    }.getOrNull()

    private fun askBusGdbus(key: String): Boolean? =
        run(
            "gdbus",
            "call",
            "--session",
            "--timeout",
            "2",
            "--dest",
            BUS,
            "--object-path",
            PATH,
            "--method",
            "org.freedesktop.DBus.Properties.Get",
            IFACE,
            key,
        )?.let(AtkBusProbe::parseBoolTuple)

    private fun askBusDbusSend(key: String): Boolean? =
        run(
            "dbus-send",
            "--session",
            "--print-reply",
            "--reply-timeout=2000",
            "--dest=$BUS",
            PATH,
            "org.freedesktop.DBus.Properties.Get",
            "string:$IFACE",
            "string:$key",
        )?.let { AtkBusProbe.parseVariantBoolean(it) }
}
