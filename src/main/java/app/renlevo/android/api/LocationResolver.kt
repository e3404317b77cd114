package app.renlevo.android.api

/** Decides the location opened for an address (`desktop/LocationFunction` hands each one to it), written from that call. */
fun interface LocationResolver {
    fun locationFor(s: String): String
}
