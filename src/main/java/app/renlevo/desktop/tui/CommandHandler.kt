package app.renlevo.desktop.tui

import app.renlevo.android.model.DeepLinkAction
import app.renlevo.android.model.RemoteReply
import app.renlevo.desktop.data.SettingsStore
import app.renlevo.desktop.system.RemoteControlClient
import kotlinx.coroutines.runBlocking

/**
 * Dispatch for CLI commands.
 *
 * App commands are sent to a running instance through [RemoteControlClient]. Commands that
 * need no running instance go through [runCommand], which first takes the singleton lock:
 *
 *  - lock held by a **live** instance → the command is refused with a clear response;
 *  - no live instance → the command is handled here.
 */
internal object CommandHandler {

    /**
     * Sends [action] to the running instance and prints its reply. Returns the reply's
     * exit code, or null if the instance did not answer.
     */
    fun sendCommand(action: DeepLinkAction): Int? {
        // No answer from the running instance gives null, and nothing is printed.
        val json = RemoteControlClient.send(action.toUrl()) ?: return null
        println(json)
        return RemoteReply.exitCodeOf(json)
    }

    internal fun unavailableResponse(action: DeepLinkAction): RemoteReply {
        val os = System.getProperty("os.name").orEmpty().lowercase()
        val isWindows = "windows" in os
        val hint = if (isAppCommand(action)) ", or close it and run the command again" else ""
        val reason =
            if (isWindows) "commands reach a running RenleVo over D-Bus, which Windows does not have" +
                hint.replaceFirst(", or", ";")
            else "it did not answer on the session bus; run the command in the same desktop session$hint"
        return RemoteReply(
            code = RemoteReply.ReplyStatus.UNAVAILABLE,
            action = action.type,
            message = "RenleVo is already running, but $reason.",
        )
    }

    /**
     * Only ToggleFavorite and SetOfflineMode can be handled without a running instance. Every
     * other action is an app command.
     */
    internal fun isAppCommand(action: DeepLinkAction): Boolean =
        action !is DeepLinkAction.ToggleFavorite && action !is DeepLinkAction.SetOfflineMode

    /**
     * Handles a command that needs no running instance.
     *
     * If a live instance holds the lock, prints why the command cannot run here and returns
     * the matching exit code. Otherwise the command is handled, the lock is released, the
     * reply is printed and its exit code returned.
     *
     * Returns null when the command is an app command, so the caller carries on into the
     * D-Bus path.
     */
    fun runCommand(action: DeepLinkAction): Int? {
        // App commands return before touching the lock, so the lock is never taken on the D-Bus
        // path.
        if (isAppCommand(action)) return null
        return when (InstanceLock.acquire()) {
            is InstanceLock.LockState.AlreadyRunning -> {
                println(unavailableResponse(action).toJson())
                RemoteReply.ReplyStatus.UNAVAILABLE.exitCode
            }
            InstanceLock.LockState.Acquired -> {
                if (action is DeepLinkAction.SetOfflineMode) {
                    val reply = setOfflineMode(action.enabled)
                    // The settings are written while the lock is held, so no instance can start
                    // mid-write.
                    InstanceLock.release()
                    println(reply.toJson())
                    reply.code.exitCode
                } else {
                    // ToggleFavorite lands here. With no instance running there is no current
                    // track, so it is reported as nothing playing.
                    InstanceLock.release()
                    println(nothingPlayingResponse(action).toJson())
                    RemoteReply.ReplyStatus.NOT_FOUND.exitCode
                }
            }
        }
    }

    /**
     * Saves Offline Mode in the settings store on disk.
     *
     * [store] is taken as a factory so [SettingsStore] is constructed inside the
     * `runCatching`; any failure, including during construction, is reported as not saved.
     */
    internal fun setOfflineMode(
        enabled: Boolean,
        store: () -> SettingsStore = { SettingsStore() },
    ): RemoteReply {
        val applied = runCatching {
            // A thrown exception and a false result from setFlag both count as not saved.
            runBlocking { store().update { it.copy(offlineOnly = enabled) } }
        }.getOrDefault(false)
        return if (applied) {
            RemoteReply(
                code = RemoteReply.ReplyStatus.OK,
                action = "set-offline-mode",
                message = offlineModeMessage(enabled),
            )
        } else {
            // A failed save reuses UNAVAILABLE, so its exit code matches the lock-held case.
            RemoteReply(
                code = RemoteReply.ReplyStatus.UNAVAILABLE,
                action = "set-offline-mode",
                message = "Offline Mode not saved: the settings file could not be written.",
            )
        }
    }

    internal fun offlineModeMessage(enabled: Boolean): String =
        "Offline Mode is ${if (enabled) "on" else "off"}."

    internal fun nothingPlayingResponse(action: DeepLinkAction): RemoteReply = RemoteReply(
        code = RemoteReply.ReplyStatus.NOT_FOUND,
        action = action.type,
        message = "Nothing is playing: RenleVo is not running.",
    )
}
