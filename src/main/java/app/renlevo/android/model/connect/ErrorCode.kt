package app.renlevo.android.model.connect

/** Error codes; an unknown code maps to FAILED. */
enum class ErrorCode(val code: String) {
    UNSUPPORTED("unsupported"),
    MALFORMED("malformed"),
    FAILED("failed"),
    RADIO("radio"),
    STALE("stale"),
    FORBIDDEN("forbidden");

    companion object {
        /**
         * Matching is exact and case-sensitive; "Stale" maps to FAILED.
         */
        fun fromCode(code: String): ErrorCode = entries.firstOrNull { it.code == code } ?: FAILED
    }
}
