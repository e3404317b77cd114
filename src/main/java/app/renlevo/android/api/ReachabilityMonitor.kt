package app.renlevo.android.api

import app.renlevo.android.model.ServerConfig
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor

/**
 * Tracks whether the configured server is reachable at the transport layer.
 * Unreachability is signalled only by transport-level failures of
 * server-origin requests; HTTP responses (even errors) mean the server is up
 * and reset the counter. A single failure doesn't flip the banner, but
 * reaching [failureThreshold] consecutive transport failures does.
 */
object ReachabilityMonitor {
    val instance: ReachabilityMonitor get() = this

    /**
     * This guards the state transition so that only one thread flips the flows and logs, even
     * under concurrent failures or successes.
     */
    private val unreachable = AtomicBoolean(false)
    private val failureCount = AtomicInteger(0)
    // Consecutive transport failures needed before the server is marked unreachable.
    private const val failureThreshold = 2

    private val _unreachable = MutableStateFlow(false)
    val unreachableFlow: StateFlow<Boolean> = _unreachable.asStateFlow()

    // Monotonic timestamp (System.nanoTime) of the most recent successful
    // server response, or null if we haven't collected one yet this session.
    @Volatile
    var lastSuccessNanos: Long? = null
        private set

    // True once the server has answered; cleared when it is marked unreachable.
    private val _reachable = MutableStateFlow(false)
    private val reachableFlow: StateFlow<Boolean> = _reachable.asStateFlow()

    /**
     * Supplies the active [ServerConfig]. A null config means every host
     * counts as the server.
     */
    @Volatile
    private var configProvider: () -> ServerConfig? = { null }

    fun setConfigProvider(provider: () -> ServerConfig?) {
        configProvider = provider
    }

    /**
     * True when [url] points at the currently configured server (base or
     * local origin, same host and port), or when no config is set.
     */
    fun isServerUrl(url: HttpUrl): Boolean {
        // With no config, every request counts toward reachability.
        val config = configProvider() ?: return true
        return listOfNotNull(config.baseUrl, config.localUrl).any { origin ->
            val o = origin.trim().toHttpUrlOrNull() ?: return@any false
            // HttpUrl fills in the scheme's default port, so an origin without an explicit port
            // matches 443 for https or 80 for http. Only host and port are compared, not the
            // scheme.
            o.host.equals(url.host, ignoreCase = true) && o.port == url.port
        }
    }

    /**
     * OkHttp interceptor that records successes and transport-layer failures
     * of server-origin requests. HTTP error responses count as successes,
     * since the server answered. Requests to other origins ([isServerUrl]
     * false) are passed through untouched.
     */
    val interceptor: Interceptor = Interceptor { chain ->
        val request = chain.request()
        if (!isServerUrl(request.url)) {
            chain.proceed(request)
        } else {
            try {
                val response = chain.proceed(request)
                // Any returned response counts, whatever its HTTP status.
                recordSuccess()
                response
            } catch (e: IOException) {
                // A cancelled call is not a server failure. OkHttp surfaces
                // cancellation as an IOException, so check the call's
                // cancellation flag.
                if (!chain.call().isCanceled()) {
                    recordFailure(e, request.url.encodedPath)
                }
                // The original exception is rethrown, so callers and retry logic see the same
                // failure.
                throw e
            }
        }
    }

    /**
     * Classifies [e] as a transport-layer failure: timeouts, refused
     * connections, DNS failures, unreachable hosts or ports, TLS handshake
     * failures, and other IOExceptions whose message mentions a closed,
     * reset or unreachable connection.
     */
    fun isConnectionFailure(e: Throwable): Boolean {
        return when (e) {
            is SocketTimeoutException,
            is ConnectException,
            is UnknownHostException,
            is NoRouteToHostException,
            is PortUnreachableException,
            is SSLHandshakeException -> true

            is IOException -> {
                // A null message becomes empty and so matches none of the keywords.
                val msg = e.message.orEmpty()
                val diagnostic = msg.contains("closed", true) ||
                    msg.contains("reset", true) ||
                    msg.contains("unreachable", true)
                diagnostic
            }
            else -> false
        }
    }

    fun recordFailure(e: Throwable, context: String?) {
        // Non-transport errors neither count toward the threshold nor reset the streak.
        if (!isConnectionFailure(e)) return
        // With the threshold at 2, the first failure gives tally 1 and changes nothing. The second
        // gives tally 2 and marks the server unreachable. Later failures only raise the tally.
        val tally = failureCount.incrementAndGet()
        val ctx = context?.let { " ($it)" } ?: ""
        println("[reachability] transport failure $tally/$failureThreshold$ctx: ${e.javaClass.simpleName}: ${e.message}")
        // compareAndSet makes the flip happen once per outage, even when several failures cross
        // the threshold concurrently.
        if (tally >= failureThreshold && unreachable.compareAndSet(false, true)) {
            _unreachable.value = true
            _reachable.value = false
            println("[reachability] server marked UNREACHABLE, banner up")
        }
    }

    fun recordSuccess() {
        // Any server answer ends the streak, so two failures separated by a success never trip the
        // banner.
        failureCount.set(0)
        lastSuccessNanos = System.nanoTime()
        _reachable.value = true
        // The banner is lowered and logged only on the transition from unreachable, not on every
        // success.
        if (unreachable.compareAndSet(true, false)) {
            _unreachable.value = false
            println("[reachability] server answered again, banner down")
        }
    }

    /** The same interceptor instance as [interceptor]. */
    val recoveryInterceptor: Interceptor
        get() = interceptor
}
