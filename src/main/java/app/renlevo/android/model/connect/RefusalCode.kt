/*
 * Maps each refusal reason to the camelCase string used on the wire.
 */
package app.renlevo.android.model.connect

/** Connect protocol error codes. */
enum class RefusalCode(val code: String) {
    RECEIVING_DISABLED("receivingDisabled"),
    VERSION_UNSUPPORTED("versionUnsupported"),
    WRONG_ACCOUNT("wrongAccount"),
    BAD_PROOF("badProof"),
    NOT_SIGNED_IN("notSignedIn"),
    EXPIRED("expired"),
    TOO_LARGE("tooLarge"),
    MALFORMED("malformed"),
    BAD_TARGET("badTarget"),
    NO_SESSION("noSession"),
    WRONG_SERVER("wrongServer"),
    REMOVED("removed"),
    SESSION_FULL("sessionFull");

    companion object {
        /**
         * Matching is case-sensitive, and an unknown code becomes MALFORMED instead of throwing.
         */
        fun fromCode(code: String): RefusalCode =
            entries.find { it.code == code } ?: MALFORMED
    }
}
