/*
 * Reports an error when either the transport status or the state equals ERROR_OCCURRED, ignoring
 * case.
 */
package app.renlevo.android.model.dlna

object ErrorDetector {
    fun hasError(info: SoapCodec.TransportInfo): Boolean =
        info.status.equals("ERROR_OCCURRED", ignoreCase = true) ||
            info.state.equals("ERROR_OCCURRED", ignoreCase = true)
}
