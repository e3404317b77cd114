package app.renlevo.desktop.licensing

import app.renlevo.desktop.data.AppDirectories
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns licensing state.
 *
 *  1. **Trial.** When licensing is enforced (by default on Windows only) and no key has been
 *     activated, a 5-day trial runs from the first launch recorded on this machine.
 *  2. **Key.** An activated key is checked with the licence server; after a successful check the app
 *     keeps running offline for up to 30 days.
 *
 * A build that carries an [instanceSource] gets no trial.
 */
class LicenseManager(
    private val store: LicenseStore = LicenseStore(AppDirectories.dataDir()),
    private val licenseServer: LicenseClient = LemonSqueezyLicenses(),
    private val deviceName: String = DeviceFingerprint.computeFingerprint(),
    /** Source of today's date. */
    private val clock: () -> LocalDate = { LocalDate.now() },
    /** Whether licensing is enforced; by default only on Windows. */
    private val enabled: Boolean = isWindows(),
    /** Build-specific data, if present; it disables the trial and supplies [instanceId]. */
    private val instanceSource: TestBuild? = TestBuild.instance,
    /** Scope the startup checks run in. */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    /**
     * Second copy of the trial dates, kept apart from [store]. Both are merged on load, so both have
     * to be erased before a trial starts again.
     */
    private val usageTracker: TrialMarkStore = DefaultLicenseStore,
    /** Supplies today's date from a source other than the system clock, or null when unavailable. */
    private val dateFetcher: suspend () -> java.time.LocalDate? = { null },
) {
    private val mutableState = MutableStateFlow<LicenseStatus>(
        when {
            !enabled -> LicenseStatus.NotRequired
            // Starting state until startValidation reads the stored record. A build with an
            // instanceSource never gets a trial.
            instanceSource != null -> LicenseStatus.TrialExpired
            else -> LicenseStatus.Trial(TRIAL_DAYS)
        },
    )
    val state: StateFlow<LicenseStatus> = mutableState.asStateFlow()

    /** Identifier from [instanceSource]; null when the build has none. */
    val instanceId: String? get() = instanceSource?.issuedTo

    /**
     * Sets the state from the stored record, then in [scope] checks the date from [dateFetcher] and
     * validates a stored key. Does nothing when licensing is not enforced.
     */
    fun startValidation() {
        if (!enabled) return
        val record = loadRecord()
        mutableState.value = stateFor(record)
        scope.launch {
            syncClock()
            validateKey()
        }
    }

    /**
     * Records the date from [dateFetcher] as the highest date seen, so a clock set back does not
     * extend the trial. A failing or empty fetch leaves everything as it is.
     */
    private suspend fun syncClock() {
        if (!enabled) return
        val today = runCatching { dateFetcher() }.getOrNull() ?: return
        val current = today.toEpochDay()
        val updated = store.update { it.withHighestSeen(current) }
        // Keep the second record in step even when the visible state is not updated.
        usageTracker.write(TrialMarks(updated.trialStartedEpochDay, updated.highestSeenEpochDay))
        // Keyed states are set by validateKey, so only trial states are refreshed here.
        if (updated.licenseKey.isNullOrBlank()) mutableState.value = stateFor(updated)
    }

    private fun stateFor(record: LicenseRecord): LicenseStatus {
        if (record.licenseKey.isNullOrBlank()) {
            if (instanceSource != null) return LicenseStatus.TrialExpired
            val elapsed = record.trialStartedEpochDay.daysSince() ?: 0L
            // Example: 3 days elapsed leaves Trial(2); 5 or more gives TrialExpired. A missing
            // start counts as day zero.
            val remaining = (TRIAL_DAYS - elapsed).toInt()
            return if (remaining > 0) LicenseStatus.Trial(remaining) else LicenseStatus.TrialExpired
        }

        // A key with no validation date reports OfflineGrace(0). Past 30 days it does the same.
        val daysSinceValidation = record.lastValidatedEpochDay.daysSince()
        return if (daysSinceValidation == null) {
            LicenseStatus.OfflineGrace(0)
        } else when {
            daysSinceValidation <= 0L -> LicenseStatus.Licensed(0)
            daysSinceValidation <= OFFLINE_GRACE_DAYS -> LicenseStatus.Licensed(daysSinceValidation.toInt())
            else -> LicenseStatus.OfflineGrace(0)
        }
    }

    /**
     * Checks a stored key with the licence server. Only the key and its instance id are sent.
     */
    private suspend fun validateKey() {
        if (!enabled) return
        val record = store.read()
        val key = record.licenseKey ?: return
        // activateKey and validateInstance can be called from any dispatcher, so the server calls
        // switch to IO here too.
        when (val outcome = withContext(Dispatchers.IO) { licenseServer.validate(key, record.instanceId) }) {
            is LemonSqueezyLicenses.ActivationResult.Valid -> {
                store.update { it.withLastValidated() }
                mutableState.value = LicenseStatus.Licensed(0)
            }

            // A decisive "this key isn't valid/enabled" always revokes, regardless of any grace period.
            is LemonSqueezyLicenses.ActivationResult.Refused -> {
                // Clears the key, instance id and validation date together.
                store.update { it.withoutActivation() }
                mutableState.value = LicenseStatus.Rejected(outcome.reason)
            }

            // The server can't be reached: report what is left of the 30-day offline grace.
            is LemonSqueezyLicenses.ActivationResult.Unreachable -> {
                val daysSinceValidation = record.lastValidatedEpochDay.daysSince()
                // A key never validated counts as the whole grace used, so it reports 0. Example:
                // validated 10 days ago leaves OfflineGrace(20).
                val daysLeft = (OFFLINE_GRACE_DAYS - (daysSinceValidation ?: OFFLINE_GRACE_DAYS)).toInt()
                mutableState.value = if (daysLeft > 0) LicenseStatus.OfflineGrace(daysLeft) else LicenseStatus.OfflineGrace(0)
            }
        }
    }

    /**
     * Activates [key] against this machine's fingerprint. Returns `null` on success or a
     * human-readable error for the activation UI.
     */
    suspend fun activateKey(key: String): String? {
        if (!enabled) return null
        val trimmed = key.trim()
        // Whitespace-only input is refused before any server call.
        if (trimmed.isEmpty()) return "Paste the key from your purchase email."

        when (val outcome = withContext(Dispatchers.IO) {
            licenseServer.activate(trimmed, deviceName)
        }) {
            is LemonSqueezyLicenses.ActivationResult.Valid -> {
                // Stores the server's instance id so later validation and deactivation refer to
                // this activation.
                store.update { it.withActivation(trimmed, outcome) }
                mutableState.value = LicenseStatus.Licensed(0)
                return null
            }

            is LemonSqueezyLicenses.ActivationResult.Refused -> return outcome.reason
            is LemonSqueezyLicenses.ActivationResult.Unreachable ->
                return "Could not reach the licence server. Check your connection and try again."
        }
    }

    /**
     * Releases this machine's activation of the stored key and clears the key locally. Only an
     * unreachable server keeps the key; then an error message is returned, otherwise `null`.
     */
    suspend fun validateInstance(): String? {
        if (!enabled) return null
        val record = store.read()
        val key = record.licenseKey ?: return null
        // With no stored instance id, no server call is made and outcome is null. The else branch
        // then clears the key.
        when (val outcome = record.instanceId?.let { withContext(Dispatchers.IO) { licenseServer.deactivate(key, it) } }) {
            is LemonSqueezyLicenses.ActivationResult.Unreachable ->
                return "Could not reach the licence server. Check your connection and try again."

            else -> {
                store.update { it.withoutActivation() }
                // Recomputes from the cleared record, so the machine falls back to its trial
                // dates, not a fresh trial.
                mutableState.value = stateFor(store.read())
                return null
            }
        }
    }

    // Elapsed days are counted from effectiveToday and floored at zero, so a clock set back never
    // shrinks the count. Example: start 19800, highest seen 19803, clock 19801 gives 3.
    private fun Long?.daysSince(): Long? = this?.let { (effectiveToday() - it).coerceAtLeast(0L) }

    private fun loadRecord(): LicenseRecord {
        // Merge the second record's dates so that losing one copy does not start a new trial.
        val mark = usageTracker.read()
        // Writing the merged dates back to both copies leaves them identical. Erasing either one
        // alone then restores nothing.
        val record = store.update { it.withMergedDates(mark) }
        usageTracker.write(TrialMarks(record.trialStartedEpochDay, record.highestSeenEpochDay))
        return record
    }

    /** Today's epoch day, never earlier than the highest date already recorded. */
    private fun effectiveToday(): Long = listOfNotNull(clock().toEpochDay(), store.read().highestSeenEpochDay).max()

    // Keeps the larger day, treating a missing mark as lower than any date.
    private fun LicenseRecord.withHighestSeen(epochDay: Long): LicenseRecord =
        if ((highestSeenEpochDay ?: Long.MIN_VALUE) >= epochDay) this else copy(highestSeenEpochDay = epochDay)

    private fun LicenseRecord.withActivation(key: String, result: LemonSqueezyLicenses.ActivationResult.Valid): LicenseRecord =
        copy(
            licenseKey = key,
            instanceId = result.instanceId,
            lastValidatedEpochDay = clock().toEpochDay(),
        )

    private fun LicenseRecord.withLastValidated(): LicenseRecord = copy(lastValidatedEpochDay = clock().toEpochDay())
    private fun LicenseRecord.withoutActivation(): LicenseRecord = copy(
        licenseKey = null,
        instanceId = null,
        lastValidatedEpochDay = null,
    )

    private fun LicenseRecord.withMergedDates(mark: TrialMarks): LicenseRecord {
        // The merged high-water mark includes today's clock. The trial start is the earlier of the
        // two copies, or that mark when neither has one. Example: store 19800/19810, second copy
        // 19795/19812, clock 19805 gives start 19795 and highest 19812.
        val highest = listOfNotNull(highestSeenEpochDay, mark.highestSeenEpochDay, clock().toEpochDay()).max()
        val earliest = listOfNotNull(trialStartedEpochDay, mark.trialStartedEpochDay).minOrNull()
        return copy(
            trialStartedEpochDay = earliest ?: highest,
            highestSeenEpochDay = highest,
        )
    }

    companion object {
        /** Length of the trial, in calendar days. */
        const val TRIAL_DAYS = 5

        /** Days a validated key keeps working without a successful check. */
        const val OFFLINE_GRACE_DAYS = 30L

        /** Whether [os] names Windows. */
        fun isWindows(os: String? = System.getProperty("os.name")): Boolean =
            (os ?: "").contains("windows", ignoreCase = true)

        /** Whether [os] is free of the licence check: licensing is enforced on Windows only. */
        fun isLicenseExempt(os: String?): Boolean = !isWindows(os)

        /** Whether the updater serves [os]: its installers and restart command are Windows ones. */
        fun isValidKey(os: String?): Boolean = isWindows(os)

        /** Whether [os] names macOS ("Mac OS X"). */
        fun isMacOS(os: String? = System.getProperty("os.name")): Boolean =
            (os ?: "").startsWith("mac", ignoreCase = true)
    }
}
