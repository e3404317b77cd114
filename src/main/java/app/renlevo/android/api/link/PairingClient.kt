/*
 * Runs a nonce-and-proof pairing exchange in both roles: runHandshake serves one guest as host,
 * and pair joins a host as guest. The guest sends a hello with its nonce. The host answers with a
 * challenge carrying its own nonce, and the guest returns a proof computed from a shared key and
 * both nonces. The host then sends a welcome proof that the guest checks, and each side derives a
 * session key from the same key and nonces. Each failure closes the connection and becomes a
 * refusal, an unreachable result, or a rethrown cancellation.
 */
package app.renlevo.android.api.link

import app.renlevo.android.model.connect.CodeCrypto
import app.renlevo.android.model.connect.ConnectUtils
import app.renlevo.android.model.connect.ControllerCrypto
import app.renlevo.android.model.connect.RefusalCode
import app.renlevo.android.model.connect.GuestMessage
import app.renlevo.android.model.connect.ListenTogetherCode
import app.renlevo.android.model.connect.ProtocolException
import app.renlevo.android.model.connect.SecureChannel
import java.util.Base64
import java.util.concurrent.CancellationException

/**
 * Drives both halves of the pairing exchange over a [Connection].
 */
object PairingClient {

    /** The guest's result of joining a group. */
    sealed class PairingOutcome {
        /**
         * Carries the derived channel and the host's self-description taken from its challenge.
         */
        class Accepted(val payload: SecureChannel, val host: HostInfo) : PairingOutcome()
        /**
         * Produced both for refusals sent by the host and for checks that failed locally.
         */
        data class Refused(val refusal: RefusalCode) : PairingOutcome()
        /**
         * Returned for any failure that is neither a cancellation nor a ProtocolException.
         */
        data object Unreachable : PairingOutcome()
    }

    /** What a guest discloses about itself in its hello. */
    data class GuestInfo(
        val deviceId: String,
        val deviceName: String,
        val kind: String,
        val name: String,
        val servers: List<String>,
    )

    /** What the host discloses about itself in its challenge. */
    data class HostInfo(
        val deviceId: String,
        val deviceName: String,
        val kind: String,
        val name: String,
    )

    // Only 32-byte nonces are accepted; anything else counts as malformed.
    private fun decodeKey(s: String): ByteArray? =
        runCatching { Base64.getDecoder().decode(s) }.getOrNull()?.takeIf { it.size == 32 }

    /**
     * Encodes the message and hands the bytes to the connection; errors propagate to the callers'
     * catch blocks.
     */
    @Throws(java.io.IOException::class, ProtocolException::class)
    private suspend fun sendFrame(conn: Connection, msg: GuestMessage) = conn.send(msg.encode())

    /**
     * Receives and decodes one frame within the given limit, handing raceTimeout a lambda that
     * closes the connection. Decode errors propagate, so a ProtocolException reaches the callers'
     * handlers.
     */
    private suspend fun awaitWithTimeout(conn: Connection, timoutMs: Long): GuestMessage {
        suspend fun guardedReceive(): GuestMessage {
            val raw = conn.receive()
            return GuestMessage.decode(raw)
        }

        return raceTimeout(timoutMs, { conn.close() }) {
            guardedReceive()
        }
    }

    /**
     * Guest-side refusal: unlike closeWithRefusal, it sends nothing back and only closes.
     */
    private fun toRefused(conn: Connection, refusal: RefusalCode): PairingOutcome {
        conn.close()
        return PairingOutcome.Refused(refusal)
    }

    // ---- host side ------------------------------------------------------------

    private suspend fun closeWithRefusal(conn: Connection, refusal: RefusalCode): Pair<Outcome, GuestInfo?> {
        // A failed send is swallowed, so the connection is still closed and the refusal still
        // returned.
        runCatching { sendFrame(conn, GuestMessage.Refuse(refusal)) }
        conn.close()
        return Pair(Outcome.Refused(refusal), null)
    }

    /** Serve one inbound guest connection, start to finish. */
    suspend fun runHandshake(
        conn: Connection,
        identity: Identity,
        groupName: String,
        decide: suspend (String, GuestInfo) -> HandshakeResult,
        now: () -> Long,
    ): Pair<Outcome, GuestInfo?> {
        try {
            conn.connect(10_000)
            val hello = awaitWithTimeout(conn, 10_000)
            // The first frame must be a hello; any other message type counts as malformed.
            if (hello !is GuestMessage.GuestHello) return closeWithRefusal(
                conn,
                RefusalCode.MALFORMED
            )
            val guestNonce = decodeKey(hello.nonce) ?: return closeWithRefusal(
                conn,
                RefusalCode.MALFORMED
            )
            // The device id must be non-empty and at most 256 bytes in the default charset, so a
            // 300-character ASCII id is refused. The name must also pass ConnectUtils.isValidName.
            if (hello.deviceId.isEmpty() || hello.deviceId.toByteArray().size > 256
                || !ConnectUtils.isValidName(hello.name)
            ) return closeWithRefusal(conn, RefusalCode.MALFORMED)

            val guest = GuestInfo(hello.deviceId, hello.deviceName, hello.kind, hello.name, hello.servers)
            val tag = hello.tag

            // Only a refusal matters at this point; a returned key is not used until the second
            // decision.
            val decision = decide(tag, guest)
            if (decision is HandshakeResult.Refuse) {
                return closeWithRefusal(conn, decision.refusal)
            }

            val hostNonce = ControllerCrypto.randomBytes()
            // Taken before the challenge is sent, so the 30 000 ms budget covers the whole round
            // trip.
            val awaitedAt = now()
            sendFrame(conn, GuestMessage.GuestChallenge(
                    deviceId = identity.deviceId,
                    deviceName = identity.deviceName,
                    kind = identity.kind,
                    name = groupName,
                    nonce = GuestMessage.toBase64(hostNonce),
                ))

            val auth = awaitWithTimeout(conn, 30_000)
            if (auth !is GuestMessage.GuestAuth) return closeWithRefusal(conn, RefusalCode.MALFORMED)
            // A clock check on top of the receive timeout: with awaitedAt 1 000 and now() 31 500,
            // the elapsed 30 500 exceeds 30 000 and yields EXPIRED even though the frame arrived.
            if (now() - awaitedAt > 30_000) return closeWithRefusal(conn, RefusalCode.EXPIRED)

            // Ask for the trust decision again before checking the proof.
            val reMade = decide(tag, guest)
            // The key comes only from this second decision, so a trust change made while the guest
            // was answering applies before the proof is checked.
            val key = when (reMade) {
                is HandshakeResult.Refuse -> return closeWithRefusal(conn, reMade.refusal)
                is HandshakeResult.ProofResult -> reMade.key
            }

            // Recomputed from the id and name the guest claimed in its hello, so a proof made for
            // other identity values does not match.
            val expected = CodeCrypto.guestCode(
                key,
                hostNonce,
                guestNonce,
                hello.deviceId,
                hello.name,
            )
            // A mismatch means the guest did not use the same key, nonces or identity, and it is
            // answered with BAD_PROOF.
            if (!ControllerCrypto.equalsIgnoreCase(auth.proof, expected)) {
                return closeWithRefusal(conn, RefusalCode.BAD_PROOF)
            }

            // Sent only after the guest's proof matched; it lets the guest verify that the host
            // used the same key.
            sendFrame(conn, GuestMessage.GuestWelcome(proof = CodeCrypto.hostCode(key, hostNonce, guestNonce)))

            // The host side is marked isController = false; the guest builds the mirror channel
            // with true.
            val payload = SecureChannel(
                sessionKey = CodeCrypto.sessionKey(key, hostNonce, guestNonce),
                isController = false,
            )
            val meta = Meta(hello.deviceId, hello.deviceName, hello.kind)
            return Pair(Outcome.Accepted(payload, meta), guest)
        } catch (e: CancellationException) {
            // Closes first, then rethrows so that coroutine cancellation keeps propagating.
            conn.close()
            throw e
        } catch (e: ProtocolException) {
            // A protocol error's own code is sent to the guest before closing.
            return closeWithRefusal(conn, e.code)
        } catch (e: Throwable) {
            // Any other failure, such as I/O during connect or send, ends without a refusal frame.
            conn.close()
            return Pair(Outcome.Unreachable, null)
        }
    }

    // ---- guest side ----------------------------------------------------------

    /**
     * Join a host group from a carried [ListenTogetherCode].
     */
    suspend fun pair(
        conn: Connection,
        identity: Identity,
        guestName: String,
        carried: ListenTogetherCode,
        hint: List<String>,
    ): PairingOutcome {
        // The proofs only match when the host's decide closure supplies these same key bytes.
        val qrNonce = carried.key
        val guestNonce = ControllerCrypto.randomBytes()
        try {
            conn.connect(6_000)
            // Sends at most eight server hints; any extra entries are dropped.
            sendFrame(conn, GuestMessage.GuestHello(
                    carried.tag,
                    identity.deviceId,
                    identity.deviceName,
                    identity.kind,
                    guestName,
                    hint.take(8),
                    GuestMessage.toBase64(guestNonce),
                ))

            val challenge = awaitWithTimeout(conn, 10_000)
            if (challenge !is GuestMessage.GuestChallenge) {
                // A refusal from the host keeps its code; any other unexpected type is reported as
                // MALFORMED.
                return when (challenge) {
                    is GuestMessage.Refuse -> toRefused(conn, challenge.refusal)
                    else -> toRefused(conn, RefusalCode.MALFORMED)
                }
            }

            val hostNonce = decodeKey(challenge.nonce) ?: return toRefused(
                conn,
                RefusalCode.MALFORMED
            )
            val host = HostInfo(
                deviceId = challenge.deviceId,
                deviceName = challenge.deviceName,
                kind = challenge.kind,
                name = challenge.name,
            )
            // Binds the carried key, both nonces and this guest's id and name, matching what the
            // host recomputes from the hello.
            val proof = CodeCrypto.guestCode(
                qrNonce,
                hostNonce,
                guestNonce,
                identity.deviceId,
                guestName,
            )
            sendFrame(conn, GuestMessage.GuestAuth(proof))

            // Waits up to 15 000 ms, during which the host re-runs its decision and checks the
            // proof.
            val welcome = awaitWithTimeout(conn, 15_000)
            if (welcome is GuestMessage.GuestWelcome) {
                val expected = CodeCrypto.hostCode(qrNonce, hostNonce, guestNonce)
                if (!ControllerCrypto.equalsIgnoreCase(welcome.proof, expected)) {
                    // A wrong host proof is reported locally as BAD_TARGET, separate from the
                    // host's BAD_PROOF.
                    return toRefused(conn, RefusalCode.BAD_TARGET)
                }

                // Uses the same derivation inputs as the host, so both sides hold equal session
                // keys once the proofs matched.
                val payload = SecureChannel(
                    sessionKey = CodeCrypto.sessionKey(qrNonce, hostNonce, guestNonce),
                    isController = true,
                )
                return PairingOutcome.Accepted(payload, host)
            }
            return when (welcome) {
                is GuestMessage.Refuse -> toRefused(conn, welcome.refusal)
                else -> toRefused(conn, RefusalCode.MALFORMED)
            }
        } catch (e: CancellationException) {
            conn.close()
            throw e
        } catch (e: ProtocolException) {
            // Unlike the host side, nothing is sent back; the code is only returned locally.
            return toRefused(conn, e.code)
        } catch (e: Throwable) {
            conn.close()
            return PairingOutcome.Unreachable
        }
    }

    // ---- shared types --------------------------------------------------------

    /** What [runHandshake]'s decide closure tells us to do */
    sealed class HandshakeResult {
        /**
         * Supplies the key for the proofs and the session key; runHandshake reads it only from the
         * second decide call.
         */
        class ProofResult(val key: ByteArray) : HandshakeResult()
        /**
         * closeWithRefusal sends this code to the guest.
         */
        data class Refuse(val refusal: RefusalCode) : HandshakeResult()
    }
}
