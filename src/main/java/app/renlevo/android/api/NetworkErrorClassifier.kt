package app.renlevo.android.api

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.ProtocolException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLPeerUnverifiedException

object NetworkErrorClassifier {
    fun isRetryable(error: Throwable): Boolean {
        var sawNetwork = false
        // The chain runs from the outer error inwards, and the first cause that matches a
        // non-retryable type decides the result, even if an IO cause was seen before it.
        for (cause in causeChain(error)) {
            // SSLPeerUnverifiedException and ProtocolException are IOExceptions, so their branches
            // must stay above the IOException branch.
            when (cause) {
                is CancellationException -> return false
                is ApiErrors.ServerErrorException -> return false
                is ApiErrors.HttpStatusException -> return false
                is ApiErrors.ApiException -> return false
                is ApiErrors.ResponseTooLargeException -> return false
                is SSLPeerUnverifiedException -> return false
                is CertificateException -> return false
                is ProtocolException -> return false
                is ApiErrors.NetworkException -> sawNetwork = true
                is IOException -> sawNetwork = true
                else -> Unit // other causes: keep walking
            }
        }
        // False when the chain holds no network or IO cause at all.
        return sawNetwork
    }

    /** Whether a retryable error was caused by offline mode or an unreachable host,
     * as opposed to any other IO error. */
    fun isUnreachable(error: Throwable): Boolean =
        isRetryable(error) &&
            causeChain(error).any {
                it is OfflineModeException || it is UnknownHostException || it is ConnectException ||
                    it is NoRouteToHostException || it is PortUnreachableException
            }

    /**
     * The list starts with the error itself and ends at the innermost cause.
     */
    private fun causeChain(error: Throwable): List<Throwable> {
        val result = mutableListOf<Throwable>()
        var current: Throwable? = error
        // Stop at the first cause already seen (compared by identity) so that
        // cyclic cause chains end.
        while (current != null && result.none { seen -> seen === current }) {
            result += current
            current = current.cause
        }
        return result
    }
}
