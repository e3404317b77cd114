package app.renlevo.android.api.enrich

import java.io.IOException

/** HTTP error carrying the numeric status code. */
class LastFmHttpException(val code: Int) : IOException("HTTP $code") {
    /** true = throttling or account problem (429, 401 or 403). */
    fun isAuthOrRateLimited(): Boolean = code == 429 || code == 401 || code == 403
}
