/*
 * Sorts connection failures by walking their cause chains into transient network errors,
 * certificate trust failures and timeouts. classify combines these checks into an Attempt, which
 * records the failed URL and either the elapsed seconds or the name of the root exception.
 * diagnostics builds a multi-line report and removes URL credentials from every line.
 */
package app.renlevo.android.api

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

object ConnectionErrors {
    /**
     * NetworkException is checked before its broader ApiErrors type, so it counts as transient
     * while other ApiErrors do not.
     */
    fun isTransient(e: Throwable): Boolean = when (e) {
        is ApiErrors.NetworkException -> true
        is ApiErrors -> false
        else -> e is IOException
    }

    /**
     * Gives the fixed advice text only for certificate errors and null for anything else.
     */
    fun describeCertificateError(e: Throwable): String? = ("This device does not trust the server's " +
        "certificate. A certificate from a public authority, for example Let's Encrypt, works, and " +
        "so does plain http on your home network.")
        .takeIf { isCertificateError(e) }

    fun isCertificateError(e: Throwable): Boolean {
        // A CertificateException counts only after an SSLHandshakeException has appeared earlier
        // in the chain. A handshake exception caused by CertPathValidatorException gives true,
        // while a lone CertificateException gives false.
        var sawHandshake = false
        val seen = mutableSetOf<Throwable>()
        var current: Throwable? = e
        // The seen set ends the walk if a cause chain loops back on itself.
        while (current != null && seen.add(current)) {
            when (current) {
                is SSLPeerUnverifiedException -> return true
                is SSLHandshakeException -> sawHandshake = true
            }
            if (sawHandshake && (current is CertificateException || current is CertPathValidatorException)) {
                return true
            }
            current = current.cause
        }
        return false
    }

    private fun isTimeout(e: Throwable): Boolean {
        var current: Throwable? = e
        while (current != null) {
            // An InterruptedIOException counts only if its message mentions "timeout".
            when (current) {
                is SocketTimeoutException -> return true
                is InterruptedIOException -> if (current.message?.contains("timeout", ignoreCase = true) == true) return true
            }
            current = current.cause
        }
        return false
    }

    private fun rootCause(e: Throwable): Throwable {
        var current = e
        var cause = current.cause
        // The identity check stops at a cause that points to itself.
        while (cause != null && cause !== current) {
            current = cause
            cause = current.cause
        }
        return current
    }

    sealed interface Attempt {
        data class TimedOut(val url: String, val seconds: String) : Attempt
        data class Failed(val url: String, val code: String) : Attempt
    }

    fun classify(tried: String?, e: Throwable, millis: Long): Attempt? = when {
        tried.isNullOrBlank() || !isTransient(e) -> null
        // Seconds are rounded down with a floor of 1, so 2500 ms gives "2" and 300 ms gives "1".
        isTimeout(e) -> Attempt.TimedOut(tried, (millis / 1000).coerceAtLeast(1).toString())
        // A root cause that is exactly IOException, not a subclass, gives no Attempt; any other
        // root class is reported by its simple name.
        rootCause(e)::class.java == IOException::class.java -> null
        else -> Attempt.Failed(tried, rootCause(e)::class.java.simpleName)
    }

    /** Matches the user-info part of a URL so it can be removed. */
    private val credentialsPattern = Regex("([A-Za-z][A-Za-z0-9+.\\-]*://)[^/@\\s]+@")

    private fun stripCredentials(s: String): String = credentialsPattern.replace(s, "$1")

    fun diagnostics(
        reason: String,
        detail: String?,
        localServer: String?,
        localNetworkDenied: Boolean?,
        appVersion: String,
        deviceModel: String,
    ): String = buildList {
        add("RenleVo $appVersion, $deviceModel")
        add("Pairing failed: $reason")
        if (!detail.isNullOrEmpty()) add(detail)
        val server = localServer?.trim()
        if (!server.isNullOrEmpty()) add("Local server: $server")
        if (localNetworkDenied != null) {
            // false is reported as "not reported", not as granted.
            add("Local Network access: ${if (localNetworkDenied) "denied" else "not reported"}")
        }
    }.joinToString("\n", transform = ::stripCredentials)
}
