package app.renlevo.android.model.librarydoctor

/** An HTTP answer as the cover lookups read it: the body bytes and the status code. */
class RawResponse(val body: ByteArray, val status: Int)
