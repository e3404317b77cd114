package app.renlevo.android.api.enrich

import java.io.IOException

/** Carries the HTTP status code of a failed musicbrainz.org request. */
internal class HttpStatusException(val httpCode: Int) : IOException(
    when (httpCode) {
        /**
         * 503 and 429 get the retry hint; any other code just reports its status.
         */
        503, 429 -> "musicbrainz.org is busy right now (HTTP $httpCode). Try again in a minute."
        else -> "musicbrainz.org answered HTTP $httpCode."
    },
)
