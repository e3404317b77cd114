package app.renlevo.android.model

/** Outcome of parsing a settings link. Explicit success/refuse - no silent half-apply. */
sealed interface SettingsParseResult {
    /** The link parsed; [payload] holds the settable values plus any ignored/rejected codes. */
    data class Ok(val payload: SharedSettingsPayload) : SettingsParseResult

    /** The link was refused; nothing was imported. */
    data class Refused(val error: SettingsLinkError) : SettingsParseResult
}
