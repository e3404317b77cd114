package app.renlevo.desktop.system

import java.io.File
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Entry point that brings up the MPRIS integration behind the [MprisService] lifecycle
 * boundary.
 *
 * Every failure mode ends in "playback is unaffected": when no session bus is plausible or
 * the export fails (including the D-Bus transport failing to link), we log once and hand
 * back a [DisabledMprisService], so the caller never has to special-case the absence of
 * system integration.
 */
object Mpris {
    private val logger = Logger.getLogger(Mpris::class.java.name)

    // Whether the player object has been exported on the session bus. Read-only; the
    // integration lifecycle itself is owned by the returned [MprisService].
    @Volatile var exported: Boolean = false
        private set

    /**
     * Attempt to export the MPRIS player object on the session bus. Never throws on failure.
     */
    fun start(
        commands: MprisCommands,
        identity: MprisIdentity = MprisIdentity(),
        initialState: MprisPlayerState = MprisPlayerState(),
    ): MprisService {
        // Checked before constructing the D-Bus service so a system with no session bus never
        // loads or starts the transport.
        if (!sessionBusPlausible()) {
            val reason = "no session bus on this system"
            logger.info("MPRIS: desktop integration unavailable ($reason). Playback is unaffected.")
            return DisabledMprisService(MprisStatus.Unavailable(reason))
        }

        return try {
            // Construction exports the object on the session bus.
            val service = MprisDBusService(commands, identity, initialState)
            // Set only after the constructor returns. If the export throws, this stays false.
            exported = true
            logger.info("MPRIS: exported org.mpris.MediaPlayer2.renlevo on the session bus")
            service
        } catch (t: Throwable) {
            // Catch Throwable, not just Exception: an Error while linking the transport must
            // still degrade to unavailable rather than take the app down.
            if (t is InterruptedException) Thread.currentThread().interrupt()

            // Falls back to the class name when the message is null or blank. For example, a bare
            // IllegalStateException is reported as "IllegalStateException".
            val reason = describeFailure(t)
            logger.log(
                Level.INFO,
                "MPRIS: desktop integration unavailable ($reason). Playback is unaffected.",
                t,
            )
            DisabledMprisService(MprisStatus.Unavailable(reason, t))
        }
    }

    /**
     * Cheap, offline check for a plausible session bus, purely to skip an obviously doomed
     * export attempt. Checks `DBUS_SESSION_BUS_ADDRESS` first (as the D-Bus library reads it: the
     * system property, else the environment), then `XDG_RUNTIME_DIR/bus`,
     * then `$HOME/.dbus/session-bus`, so the common case touches no filesystem.
     */
    internal fun sessionBusPlausible(
        env: (String) -> String? = { System.getProperty(it) ?: System.getenv(it) },
        exists: (String) -> Boolean = { File(it).exists() },
    ): Boolean {
        // A non-blank address decides the answer without touching the filesystem. A blank value
        // counts as unset.
        if (!env("DBUS_SESSION_BUS_ADDRESS").isNullOrBlank()) return true

        val runtimeDir = env("XDG_RUNTIME_DIR")
        // A blank runtime dir would produce the path "/bus", so it is rejected before any file
        // check.
        if (!runtimeDir.isNullOrBlank() && exists("$runtimeDir/bus")) return true

        val home = env("HOME")
        if (!home.isNullOrBlank() && exists("$home/.dbus/session-bus")) return true

        // This is a heuristic only. A true result can still end in a failed export, which start()
        // handles.
        return false
    }

    /**
     * Render the MPRIS-export failure for [t] into a short, human-readable status reason.
     * Linkage failures get a fixed message; otherwise the non-blank message or the class name.
     */
    private fun describeFailure(t: Throwable): String = when {
        // Linkage failures get a fixed wording because their messages are class names, which mean
        // little to a user.
        t is NoClassDefFoundError || t is LinkageError -> "the D-Bus transport is not available in this runtime"
        else -> t.message?.takeIf { it.isNotBlank() } ?: t.javaClass.simpleName
    }
}
