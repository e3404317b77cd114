/*
 * Checks how failures from the server client are sorted and worded: a server error code, a network
 * failure (wrapped or not) and a malformed body each fall into a different class. User-facing text
 * is expected to come from the error code. Resolving a saved queue is expected to survive a server
 * that cannot be reached. Each test calls the helpers directly and shares no state.
 */
package app.renlevo.android.api

import app.renlevo.android.model.LocalSavedQueue
import app.renlevo.android.model.Track
import java.io.IOException
import java.net.ConnectException
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class ApiErrorsTest {
    @Test
    fun `server codes, transport failures and unparseable bodies are classified apart`() {
        val wrongPassword = ApiErrors.ServerErrorException(40, "Wrong username or password")
        // Wrapped in a RuntimeException, code 40 is still expected to count as a server rejection,
        // so the classifier has to look through the cause. The same error is not transient.
        assertTrue(ErrorClassifier.isServerRejection(RuntimeException(wrongPassword)))
        assertFalse(ErrorClassifier.isTransient(wrongPassword))
        assertTrue(ErrorClassifier.isPermanent(ApiErrors.ServerErrorException(70, "not found")))
        // Code 0 is expected to be transient while code 70 is permanent, so the class depends on
        // the code number and not only on the exception type.
        assertTrue(ErrorClassifier.isTransient(ApiErrors.ServerErrorException(0, "generic")))
        assertTrue(ErrorClassifier.isTransient(RuntimeException(ApiErrors.NetworkException(IOException("reset")))))
        assertTrue(ConnectionErrors.isTransient(ApiErrors.NetworkException(IOException("refused"))))
        assertIs<ApiErrors.ApiException>(ApiError.MalformedResponse())
    }

    @Test
    fun `a server error reads as the table's words, a network failure as unreachable`() {
        // The message "bad" is absent from the expected text, so code 40's wording comes from the
        // code alone. For code 10, the message "id" is appended as the missing parameter's name.
        assertEquals("Wrong username or password.", ErrorMessageFormatter.describeForUser(SubsonicException.ApiErrorException(40, "bad")))
        assertEquals(
            "The server said a required parameter was missing: id",
            ErrorMessageFormatter.describeForUser(SubsonicException.ApiErrorException(10, "id")),
        )
        assertEquals("Couldn't reach the server", ErrorMessageFormatter.describeForUser(SubsonicException.NetworkException(IOException("x"))))
    }

    @Test
    fun `a server out of reach restores the launch queue from the fallback, at its own song`() = runBlocking {
        // Index 1 and id "s" both point at the second song, and 5_000 is expected back as
        // positionMs.
        val saved = LocalSavedQueue(listOf(Track(id = "f", title = "Feedback Loop"), Track(id = "s", title = "Static Cling")), 1, 5_000, "s")
        // Every download throws a network failure and every track matches, so the saved list is
        // expected back unchanged.
        val restored = TrackResolver.resolveQueue(saved, downloadFn = { throw ApiErrors.NetworkException(ConnectException("refused")) }, matchFn = { true })
        assertEquals(listOf("f", "s") to 5_000L, restored?.tracks?.map { it.id } to restored?.positionMs)
    }
}
