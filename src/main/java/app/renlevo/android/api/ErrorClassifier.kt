package app.renlevo.android.api

import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.CancellationException

/**
 * Classifies failures by walking their cause chain (see [ApiErrors]).
 */
object ErrorClassifier {

    /** True when the failure, or a cause of it, looks transient. */
    fun isTransient(e: Throwable): Boolean {
        for (cause in causeChain(e)) {
            // The outermost recognised cause decides the result; unrecognised wrappers are skipped
            // and their causes examined.
            when (cause) {
                is CancellationException -> return true
                // The first server error in the chain decides: transient only
                // when it carries code 0.
                is ApiErrors.ServerErrorException -> return cause.code == 0
                is ApiErrors.NetworkException,
                is ApiErrors.HttpStatusException,
                is ApiErrors.ApiException,
                is ApiErrors.ResponseTooLargeException,
                is ApiErrors.InvalidUrlException,
                -> return true

                // Raw transport failure from outside the API layer.
                is IOException -> return true
            }
        }
        // No cause in the chain was recognised, so the failure is not transient.
        return false
    }

    /**
     * True when a server error anywhere in the cause chain is an
     * authentication failure.
     */
    fun isServerRejection(e: Throwable): Boolean = causeChain(e).any {
        // Scans the whole chain, unlike isTransient, which stops at the first recognised cause.
        it is ApiErrors.ServerErrorException && it.isAuthFailure()
    }

    /**
     * A chain whose first server error has a nonzero code that is not an auth failure counts as
     * permanent.
     */
    fun isPermanent(e: Throwable): Boolean = !isTransient(e) && !isServerRejection(e)

    private fun causeChain(e: Throwable): List<Throwable> {
        val chain = ArrayList<Throwable>()
        var current: Throwable? = e
        while (current != null) {
            // Identity: the chain must not loop on cyclic causes.
            if (chain.any { it === current }) break
            chain.add(current)
            current = current.cause
        }
        return chain
    }
}
