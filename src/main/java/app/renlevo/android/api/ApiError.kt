package app.renlevo.android.api

/**
 * The names some parsers raise; each gives the matching [ApiErrors] type, so every classifier
 * sees one kind of failure.
 */
object ApiError {
    /** A body that does not decode into the expected payload. */
    fun MalformedResponse(cause: Throwable? = null): ApiErrors.ApiException = ApiErrors.ApiException(cause)

    fun ApiException(cause: Throwable? = null): ApiErrors.ApiException = ApiErrors.ApiException(cause)
}
