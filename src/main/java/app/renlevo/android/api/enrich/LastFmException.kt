/*
 * An IOException keeping the numeric code; a null message gives only "last.fm error <code>".
 */
package app.renlevo.android.api.enrich

import java.io.IOException

class LastFmException(val code: Int, message: String?) : IOException(
    "last.fm error $code" + (message?.let { ": $it" } ?: "")
)
