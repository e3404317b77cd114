package app.renlevo.desktop.rockbox

import java.net.URI

/**
 * Pure decision logic for the auto-sync ritual.
 *
 * This object answers one question: given the current state and inputs, what should the
 * auto-sync ritual do? It never touches the server or the filesystem.
 *
 * INVARIANT: The policy is stateless and deterministic. All inputs are passed in as a
 * snapshot; the policy does not query or mutate anything.
 */
object AutoSyncPolicy {

    /** Why auto-sync did not run. */
    enum class SkipReason {
        /** Auto-sync is turned off. */
        DISABLED,

        /** No unlocked library in this session. */
        LOCKED,

        /** No server session active; auto-sync only runs after connecting. */
        NO_SERVER,

        /** Another sync is already running. */
        BUSY,

        /** The ritual ran less than 90 seconds ago. */
        RAN_RECENTLY,

        /** No saved setup on this player yet, or the saved setup selects nothing. */
        NO_PREVIOUS_CONFIG,

        /** The config file was written by a newer version of RenleVo. */
        CONFIG_FROM_NEWER_APP,

        /** The user declined auto-sync for a player filled from another server. */
        FOREIGN_DECLINED;

        /** User-facing copy, kept beside the reason so wording and logic cannot drift apart. */
        val message: String?
            get() = when (this) {
                // A null message means the reason is not shown as a status line.
                SkipReason.DISABLED -> null
                SkipReason.LOCKED -> null
                SkipReason.NO_SERVER -> "Auto-sync skipped: not signed in to a server."
                SkipReason.NO_PREVIOUS_CONFIG ->
                    "Auto-sync skipped: this player has no saved sync yet. Run Sync once and it " +
                        "will repeat by itself from then on."
                SkipReason.CONFIG_FROM_NEWER_APP ->
                    "Auto-sync skipped: this player was set up by a newer version of RenleVo."
                SkipReason.BUSY -> null
                SkipReason.RAN_RECENTLY -> null
                SkipReason.FOREIGN_DECLINED -> "Auto-sync is off for this player, because it was filled from a different server."
            }

        /**
         * Whether reaching this reason takes an action from the user (setup), as opposed to a
         * passing state that clears itself. A disabled toggle is a deliberate choice, not a
         * problem to fix.
         */
        val needsSetup: Boolean
            get() = when (this) {
                // The when has no else branch, so adding a SkipReason forces a choice in both
                // message and needsSetup.
                SkipReason.NO_PREVIOUS_CONFIG,
                SkipReason.CONFIG_FROM_NEWER_APP,
                SkipReason.FOREIGN_DECLINED,
                SkipReason.NO_SERVER,
                -> true

                SkipReason.BUSY,
                SkipReason.DISABLED,
                SkipReason.LOCKED,
                SkipReason.RAN_RECENTLY,
                -> false
            }
    }

    /** Minimum interval the ritual must observe between runs (90 seconds). */
    private const val RITUAL_INTERVAL_SECONDS = 90L

    /**
     * Immutable snapshot of all gathered facts. The policy consults the snapshot and returns
     * a decision.
     */
    data class Inputs(
        /** Is auto-sync enabled? */
        val enabled: Boolean,

        /** Is a library unlocked in this session? */
        val unlocked: Boolean,

        /** Is there an active server session? */
        val hasServerSession: Boolean,

        /** Is another sync currently running? */
        val busy: Boolean,

        /** Seconds since the last ritual run (null = never ran). */
        val secondsSinceLastRun: Long?,

        /** The saved config read from this player (null = never synced this player). */
        val config: RockboxSyncConfig?,

        /** Current server URL (null = no server). */
        val serverURL: String?,

        /** Current server username (null = no server). */
        val serverUsername: String?,

        /** Other equivalent URLs for the current server. */
        val serverAliases: List<String>,

        /** Proof that this player belongs to the current library, if obtainable. */
        val libraryEvidence: EvidenceSearch.Evidence?,
    )

    /** The policy's decision about what to do next. */
    sealed interface AutoSyncDecision {
        /**
         * The ritual should run now. Contains the saved scope selection.
         */
        data class Run(val selection: RockboxSyncSelection) : AutoSyncDecision

        /**
         * The ritual should not run. Contains a reason so a calm status message can be shown
         * without opening a dialog.
         */
        data class Skipped(val reason: SkipReason) : AutoSyncDecision

        /**
         * The player was filled from another server and the user has not answered yet.
         * Contains the display host and username for the confirmation dialog.
         */
        data class AskApproval(val host: String, val username: String?) : AutoSyncDecision
    }

    /**
     * Pure decision function. Returns a decision about what the auto-sync ritual should do,
     * based on the current state snapshot. This function does not query anything; all
     * inputs are passed in the `auto` parameter. Order is strict and matters.
     */
    fun decide(auto: Inputs): AutoSyncDecision {
        // The checks go from quiet to actionable. Disabled and locked come first and have no
        // message, so once the user turns auto-sync off no other reason surfaces.
        if (!auto.enabled) return AutoSyncDecision.Skipped(SkipReason.DISABLED)

        if (!auto.unlocked) return AutoSyncDecision.Skipped(SkipReason.LOCKED)

        // The ritual only runs with an active server session.
        if (!auto.hasServerSession) return AutoSyncDecision.Skipped(SkipReason.NO_SERVER)

        // Don't interrupt a running sync.
        if (auto.busy) return AutoSyncDecision.Skipped(SkipReason.BUSY)

        // Respect the minimum interval. If the ritual ran less than 90 seconds ago, skip
        // this cycle.
        if (auto.secondsSinceLastRun != null && auto.secondsSinceLastRun < RITUAL_INTERVAL_SECONDS) {
            // Null means the ritual never ran and does not block. The test is strict: 89 seconds
            // skips, exactly 90 proceeds.
            return AutoSyncDecision.Skipped(SkipReason.RAN_RECENTLY)
        }

        // No previous config means the user has not run the first sync manually.
        val config = auto.config ?: return AutoSyncDecision.Skipped(SkipReason.NO_PREVIOUS_CONFIG)

        // A config written by a newer app version is not used.
        if (config.isFromANewerApp) return AutoSyncDecision.Skipped(SkipReason.CONFIG_FROM_NEWER_APP)
        val selection = config.selection
        // A saved selection that chooses nothing is treated the same as having no saved config, so
        // an empty scope never runs.
        if (!selection.entireLibrary &&
            selection.artistIDs.isEmpty() &&
            selection.albumIDs.isEmpty() &&
            selection.playlistIDs.isEmpty()
        ) {
            return AutoSyncDecision.Skipped(SkipReason.NO_PREVIOUS_CONFIG)
        }

        // A player that needs the foreign-library gate runs only with an explicit approval.
        val foreignHost = matchingServerHost(
            config = config,
            serverUrl = auto.serverURL,
            serverUsername = auto.serverUsername,
            serverAliases = auto.serverAliases,
            libraryEvidence = auto.libraryEvidence,
        )

        if (foreignHost != null) {
            // autoSyncApproved is a saved three-way answer; null means the user was never asked.
            return when (config.autoSyncApproved) {
                // Already approved; proceed silently.
                true -> AutoSyncDecision.Run(selection)

                // Already declined; never ask again.
                false -> AutoSyncDecision.Skipped(SkipReason.FOREIGN_DECLINED)

                // First time; ask the user.
                null -> AutoSyncDecision.AskApproval(
                    host = foreignHost,
                    username = config.serverUsername,
                )
            }
        }

        // No gate applies; the ritual runs on the saved scope.
        return AutoSyncDecision.Run(selection)
    }

    /**
     * Returns the config's host (the display string for the confirmation dialog) when the
     * player must get the foreign-library gate, or null when the ritual may run silently.
     */
    fun matchingServerHost(
        config: RockboxSyncConfig,
        serverUrl: String?,
        serverUsername: String?,
        serverAliases: Collection<String> = emptyList(),
        libraryEvidence: EvidenceSearch.Evidence? = null,
    ): String? {
        // With no saved URL, no current URL, or a URL without a parseable host there is nothing to
        // compare, so no gate applies and decide() falls through to Run.
        val configURL = config.serverURL ?: return null
        val configHost = hostOf(configURL) ?: return null
        if (serverUrl == null) return null
        val serverHost = hostOf(serverUrl) ?: return null
        // Holds the current server's host plus every alias whose host parses; aliases that yield
        // no host are dropped rather than failing the check.
        val trusted = mutableSetOf<String>()
        trusted.add(serverHost)
        for (alias in serverAliases) if (alias != null) hostOf(alias)?.let(trusted::add)
        // Returns the player's saved host, lowercased by hostOf, not the current server's host, so
        // the dialog names where the player was filled from.
        return configHost.takeIf {
            isTrustedServer(
                host = it,
                configUsername = config.serverUsername,
                trusted = trusted,
                username = serverUsername,
                evidence = libraryEvidence,
            )
        }
    }

    /** True when the player whose saved host is [host] must get the foreign-library gate. */
    fun isTrustedServer(
        host: String?,
        configUsername: String?,
        trusted: Set<String>,
        username: String?,
        evidence: EvidenceSearch.Evidence?,
    ): Boolean {
        // A null host means no gate. The set built by matchingServerHost always holds at least the
        // current host, so an empty set only comes from other callers.
        if (host == null || trusted.isEmpty()) {
            return false
        }
        // Both usernames are known and differ: the player was filled by another account.
        if (configUsername != null && username != null && configUsername != username) {
            // Checked before the host match, so a player filled by a different account on this
            // same server still gets the gate. A null username on either side skips this test.
            return true
        }
        // The saved host is one of this server's addresses.
        if (trusted.map(String::lowercase).contains(host.lowercase())) {
            // Compared case-insensitively so hosts from callers other than hostOf match regardless
            // of letter case.
            return false
        }

        // A foreign address needs the gate unless the library evidence is conclusive.
        return evidence?.isConclusive != true
    }

    fun hostOf(value: String): String? = runCatching { URI(value).host?.lowercase() }.getOrNull()

    fun approvalTitle(): String = "Sync this player automatically?"

    fun approvalMessage(host: String, username: String): String = "$host was filled from $username. Automatic sync would replace its music with yours, and remove what is no longer in your scope. This is asked once and the answer is saved on the player."

    /**
     * True if this decision needs the approval confirmation dialog.
     */
    val AutoSyncDecision.isAskingApproval: Boolean
        get() = this is AutoSyncDecision.AskApproval
}
