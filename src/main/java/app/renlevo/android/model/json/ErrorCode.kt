package app.renlevo.android.model.json

// Refusal codes with their string form; unknown strings map to MALFORMED.
enum class ErrorCode(val code: String) {
    RECEIVING_DISABLED("receivingDisabled"),
    VERSION_UNSUPPORTED("versionUnsupported"),
    WRONG_ACCOUNT("wrongAccount"),
    BAD_PROOF("badProof"),
    TOO_LARGE("tooLarge"),
    MALFORMED("malformed"),
    NOT_SIGNED_IN("notSignedIn"),
    EXPIRED("expired"),
    PLAYBACK_FAILED("playbackFailed");

    companion object {
        /**
         * Matches the code string, not the constant name, so renaming a constant keeps its wire
         * form.
         */
        fun fromCode(s: String): ErrorCode =
            entries.firstOrNull { it.code == s } ?: MALFORMED
    }
}
