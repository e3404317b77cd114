package app.renlevo.android.api.enrich

import java.io.IOException

/** last.fm gave no answer to the named method call. */
class LastFmNoAnswerException(method: String) : IOException("last.fm did not answer $method")
