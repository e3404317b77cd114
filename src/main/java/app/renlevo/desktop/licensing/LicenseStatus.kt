package app.renlevo.desktop.licensing

/** Outcome of the license check. */
sealed interface LicenseStatus {
    /** Whether the user may proceed into the main app. */
    val isUsable: Boolean

    /** Full access; no license is required. */
    data object NotRequired : LicenseStatus {
        /**
         * NotRequired and every status with a day count are usable; only TrialExpired and Rejected
         * return false.
         */
        override val isUsable: Boolean get() = true
        override fun toString(): String = "NotRequired"
    }

    /** Unlicensed but within the trial window; [daysLeft] counts down to expiry. */
    data class Trial(val daysLeft: Int) : LicenseStatus {
        override val isUsable: Boolean get() = true
    }

    /** License key present and bound; [daysSinceValidated] counts days since the last validation. */
    data class Licensed(val daysSinceValidated: Int) : LicenseStatus {
        override val isUsable: Boolean get() = true
    }

    /** Online validation failed but still inside the offline grace; [daysLeft] until block. */
    data class OfflineGrace(val daysLeft: Int) : LicenseStatus {
        /**
         * Usable like Licensed; daysLeft reports the remaining grace but does not itself gate
         * access.
         */
        override val isUsable: Boolean get() = true
    }

    /** Unlicensed and trial over. No access until a valid key is provided. */
    data object TrialExpired : LicenseStatus {
        /**
         * Always false: unlike Trial, no day count is kept once the trial is over.
         */
        override val isUsable: Boolean get() = false
        override fun toString(): String = "TrialExpired"
    }

    /** Server rejected the key; [reason] says why. */
    data class Rejected(
        val reason: String,
    ) : LicenseStatus {
        override val isUsable: Boolean get() = false
    }
}
