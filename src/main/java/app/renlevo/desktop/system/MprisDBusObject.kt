package app.renlevo.desktop.system

import java.util.logging.Level
import java.util.logging.Logger

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.errors.UnknownProperty
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.Variant

/**
 * The exported object bound to the MPRIS name.
 *
 * It implements the player interface ([MprisPlayerInterface]), the root interface
 * ([MprisRootInterface]), and the standard `org.freedesktop.DBus.Properties` accessor
 * ([Properties]) so desktop controllers can read/write properties.
 * Property values come from the [MprisProperties] builders and commands go to the
 * [MprisCommands] callback. Every command is wrapped in a guard that logs and swallows any
 * exception, so an MPRIS failure never propagates back into the player.
 */
internal class MprisDBusObject(
    private val exportPath: String,
    private val identity: MprisIdentity,
    private val stateProvider: () -> MprisPlayerState,
    private val commands: MprisCommands,
) : MprisPlayerInterface, MprisRootInterface, Properties {

    private val logger = Logger.getLogger(MprisDBusObject::class.java.name)

    /**
     * The D-Bus library exports the object at this path.
     */
    override fun getObjectPath(): String = exportPath

    /**
     * False marks this as a locally exported object, not a proxy to a remote one.
     */
    override fun isRemote(): Boolean = false

    override fun Raise() {
        // When canRaise is false the call is a silent no-op, and the controller still sees
        // success.
        guard("Raise") { if (identity.canRaise) commands.onRaise() }
    }

    override fun Quit() {
        guard("Quit") { if (identity.canQuit) commands.onQuit() }
    }

    // org.mpris.MediaPlayer2.Player transport methods

    override fun Next() = guard("Next") {
        // Logged before the capability check, so a request that gets dropped is still printed.
        System.err.println("[REMOTE] next command received (MPRIS)")
        if (MprisCapabilities.of(stateProvider()).canGoNext) commands.onNext()
    }

    override fun Previous() = guard("Previous") {
        System.err.println("[REMOTE] previous command received (MPRIS)")
        if (MprisCapabilities.of(stateProvider()).canGoPrevious) commands.onPrevious()
    }

    override fun Pause() = guard("Pause") {
        if (MprisCapabilities.of(stateProvider()).canPause) commands.onPause()
    }

    override fun PlayPause() = guard("PlayPause") {
        val caps = MprisCapabilities.of(stateProvider())
        // Accepted if either flag is set. Both flags currently follow whether a track is present.
        if (caps.canPlay || caps.canPause) commands.onPlayPause()
    }

    override fun Stop() = guard("Stop") {
        // Stop needs only controllability, not a track.
        if (MprisCapabilities.of(stateProvider()).canControl) commands.onStop()
    }

    override fun Play() = guard("Play") {
        if (MprisCapabilities.of(stateProvider()).canPlay) commands.onPlay()
    }

    /**
     * `Seek(x)`: a signed, **relative** offset in microseconds. We forward it (converted to
     * ms) to [MprisCommands.onSeek]. No-op unless the current track is seekable.
     */
    override fun Seek(offsetMicros: Long) = guard("Seek") {
        if (MprisCapabilities.of(stateProvider()).canSeek) {
            // Example: an offset of -5_000_000 µs reaches onSeek as about -5000 ms.
            commands.onSeek(MprisProperties.microsToMillis(offsetMicros))
        }
    }

    /**
     * `SetPosition(path, x)`: seek [trackId] to the absolute microsecond [positionMicros].
     * The call is dropped when [MprisProperties.resolveSetPosition] yields no track for the
     * requested path; otherwise the target is clamped via [MprisProperties.clampSeekTargetMs].
     * No-op unless the current track is seekable.
     */
    override fun SetPosition(trackId: DBusPath, positionMicros: Long) = guard("SetPosition") {
        val state = stateProvider()
        // The state is read once so the capability check, track resolution and clamping all use
        // the same snapshot.
        if (MprisCapabilities.of(state).canSeek) {
            val requested = trackId.path
            val current = MprisProperties.resolveSetPosition(state, requested)
            // A null result means the path does not match the current track. The stale request is
            // dropped.
            if (current != null) {
                val targetMs = MprisProperties.clampSeekTargetMs(state, MprisProperties.microsToMillis(positionMicros))
                commands.onSetPosition(current, targetMs)
            }
        }
    }

    /**
     * `OpenUri(uri)`: forwarded only when the URI's scheme (compared case-insensitively) is
     * one of the identity's supported schemes.
     */
    override fun OpenUri(uri: String) = guard("OpenUri") {
        val scheme = uri.substringBefore(':', "").lowercase()
        if (scheme.isNotEmpty() && identity.supportedUriSchemes.any { it.lowercase() == scheme }) {
            commands.onOpenUri(uri)
        }
    }

    // org.freedesktop.DBus.Properties

    /**
     * Returns the property converted to a `Variant`; the unchecked cast maps it to the
     * declared return type `A`.
     *
     * A property read has to return a value, so on an unknown property/interface we throw
     * [UnknownProperty]. (Contrast [Set], which can swallow-and-log instead.)
     */
    @Suppress("UNCHECKED_CAST")
    override fun <A : Any?> Get(interfaceName: String, propertyName: String): A {
        // An unknown interface maps to an empty map, so it also ends in UnknownProperty.
        val value = propertiesFor(interfaceName)[propertyName]
            ?: throw UnknownProperty("No property $propertyName on $interfaceName")
        // A is erased, so this cast is not checked here.
        return value.toVariant() as A
    }

    override fun GetAll(interfaceName: String): Map<String, Variant<*>> {
        // An unknown interface returns an empty map rather than an error.
        val properties = propertiesFor(interfaceName)
        // Convert every MprisValue to a Variant at the D-Bus return boundary.
        return properties.mapValues { (_, value) -> value.toVariant() }
    }

    override fun <A : Any?> Set(interfaceName: String, propertyName: String, value: A) {
        val operation = "Set $propertyName"
        // Failures are swallowed, so the writer sees success even when the value was ignored.
        guard(operation) {
            // Writes to the root interface, or to any other interface, are ignored.
            if (interfaceName == "org.mpris.MediaPlayer2.Player") {
                val raw = unwrap(value)
                // Unknown property names and values of the wrong type are ignored. Volume is
                // clamped before it reaches the callback.
                when (propertyName) {
                    "Volume" -> if (raw is Double) commands.onSetVolume(MprisProperties.clampVolume(raw))
                    "LoopStatus" -> if (raw is String) {
                        // An unrecognised loop string maps to null and is ignored.
                        MprisLoopMode.fromDBusValue(raw)?.let(commands::onSetLoop)
                    }
                    "Shuffle" -> if (raw is Boolean) commands.onSetShuffle(raw)
                }
            }
        }
    }

    /**
     * Every call rebuilds the map from a fresh state snapshot.
     */
    private fun propertiesFor(interfaceName: String): Map<String, MprisValue> = when (interfaceName) {
        "org.mpris.MediaPlayer2" -> MprisProperties.rootProperties(identity)
        "org.mpris.MediaPlayer2.Player" ->
            MprisProperties.playerProperties(stateProvider(), includePosition = true)
        else -> emptyMap()
    }

    /**
     * Flatten a [Variant] to its inner value. `Set` may receive the value wrapped in a
     * `Variant` (the `v` in `Properties.Set`).
     */
    private fun unwrap(value: Any?): Any? = when (value) {
        is Variant<*> -> value.value
        else -> value
    }

    /** Run a unit member, swallowing + logging anything so a single bad call can't kill the bus. */
    private inline fun guard(operation: String, block: () -> Unit) {
        // Catches Throwable so that Errors are also contained.
        try {
            block()
        } catch (t: Throwable) {
            // The interrupt is swallowed here, so the flag is restored for later code on this
            // thread.
            if (t is InterruptedException) Thread.currentThread().interrupt()
            logger.log(Level.WARNING, "MPRIS: $operation failed", t)
        }
    }
}
