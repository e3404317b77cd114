/*
 * Checks that a RemoteReply survives toJson and parse on one line, and how exitCodeOf turns a
 * reply's JSON text into a process exit code.
 */
package app.renlevo.android.model

import app.renlevo.android.model.RemoteReply.ReplyStatus
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class RemoteReplyTest {
    @Test
    fun replyRoundTripsThroughItsJsonLine() {
        val reply = RemoteReply(ReplyStatus.AMBIGUOUS, "play-artist", "2 artists match", name = "Miles",
            tracks = 0, candidates = listOf("Miles Davis", "Miles Kane"), favorite = false)
        val json = reply.toJson()
        assertEquals(false, json.contains('\n'))
        assertEquals(reply, RemoteReply.parse(json))
        assertEquals(RemoteReply(ReplyStatus.OK, "search", "ok"), RemoteReply.parse(RemoteReply(ReplyStatus.OK, "search", "ok").toJson()))
    }

    @Test
    fun exitCodesFollowTheStatusAndFailClosed() {
        val codes = ReplyStatus.entries.map { RemoteReply.exitCodeOf(RemoteReply(it, "a", "m").toJson()) }
        assertEquals(listOf(0, 3, 4, 5), codes)
        // Null, text that is not JSON and ok false all give 5, the code of the last status, while
        // ok true gives 0 whatever the status string says.
        assertEquals(5, RemoteReply.exitCodeOf(null))
        assertEquals(5, RemoteReply.exitCodeOf("not json"))
        assertEquals(0, RemoteReply.exitCodeOf("""{"ok":true,"status":"later"}"""))
        assertEquals(5, RemoteReply.exitCodeOf("""{"ok":false}"""))
        // parse gives null for JSON that is not an object.
        assertNull(RemoteReply.parse("[1,2]"))
    }
}
