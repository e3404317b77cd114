/*
 * Runs a two-message mutual proof over a Connection, from either side, and returns an Outcome. The
 * controller (connect) sends Hello with its nonce and receives a Challenge carrying the target's
 * nonce. It then sends Auth, made of account fingerprints and a proof keyed by the share link's
 * derived key, and checks the target's Welcome proof. The target (connectWith) mirrors this, with
 * proveKey deciding on the Auth. Both sides pass the crypto calls the same ordered inputs (key,
 * target nonce, controller nonce), so their proofs and session keys agree. Every non-accepting
 * path closes the connection.
 */
package app.renlevo.android.api.link

import app.renlevo.android.model.connect.ControllerCrypto
import app.renlevo.android.model.connect.RefusalCode
import app.renlevo.android.model.connect.ChannelMessage
import app.renlevo.android.model.connect.ProtocolException
import app.renlevo.android.model.connect.SecureChannel
import app.renlevo.android.model.json.ShareLink
import app.renlevo.android.model.json.base64Encode
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Both sides of pairing.
 *
 * [connect] turns an open [Connection] into a sealed [SecureChannel]
 * by proving the account shared with the target.
 */
object ConnectPairingClient {
    /**
     * Prove the account shared with the target, and learn who answered.
     *
     * Never throws on a network failure — that is [Outcome.Unreachable].
     * It propagates cancellation.
     */
    suspend fun connect(
        connection: Connection,
        identity: Identity,
        shareLink: ShareLink,
    ): Outcome {
        // Derive the key off the caller's dispatcher.
        val key = withContext(Dispatchers.Default) { shareLink.deriveKey() }
        // This is the controller's nonce; it is later passed as the last argument to every
        // ControllerCrypto call.
        val nonce = ControllerCrypto.randomBytes()
        return try {
            connection.connect(6_000)
            deliver(connection, 
                ChannelMessage.Hello(
                    deviceId = identity.deviceId,
                    deviceName = identity.deviceName,
                    kind = identity.kind,
                    nonce = base64Encode(nonce),
                )
            )
            // Only a Challenge continues the handshake. A Refuse from the target is reported with
            // the target's own code, and any other message counts as MALFORMED.
            val first = fetchPayload(connection, timeoutMs = 10_000)
            if (first !is ChannelMessage.Challenge) {
                return when (first) {
                    is ChannelMessage.Refuse -> failWith(connection, first.refusal)
                    else -> failWith(connection, RefusalCode.MALFORMED)
                }
            }
            // decodeKey yields null for bad base64 or for any length other than 32 bytes, and
            // either case ends the attempt as MALFORMED.
            val challengeNonce = decodeKey(first.nonce)
                ?: return failWith(connection, RefusalCode.MALFORMED)
            // The target's self-description is taken from the Challenge, so the accepted Outcome
            // reports who actually answered.
            val meta = Meta(first.deviceId, first.deviceName, first.kind)

            // The argument order (key, challengeNonce, nonce) must match the target's
            // controllerProof(key, nonce, controllerNonce), where the target's nonce is this
            // challengeNonce.
            deliver(connection, 
                ChannelMessage.Auth(
                    accounts = shareLink.fingerprints,
                    proof = ControllerCrypto.controllerProof(key, challengeNonce, nonce),
                )
            )
            val second = fetchPayload(connection, timeoutMs = 15_000)
            if (second !is ChannelMessage.Welcome) {
                return when (second) {
                    is ChannelMessage.Refuse -> failWith(connection, second.refusal)
                    else -> failWith(connection, RefusalCode.MALFORMED)
                }
            }
            // The target signs its Welcome with the same inputs, so a target without the shared
            // key cannot produce this value.
            val expected = ControllerCrypto.targetProof(key, challengeNonce, nonce)
            if (!ControllerCrypto.equalsIgnoreCase(second.proof, expected)) {
                // The target's proof does not match; close without
                // sending a refusal.
                return failWith(connection, RefusalCode.BAD_TARGET)
            }
            // Both sides derive the session key from identical inputs. isController separates the
            // two ends of the SecureChannel.
            val sessionKey = ControllerCrypto.sessionKey(key, challengeNonce, nonce)
            Outcome.Accepted(SecureChannel(sessionKey, isController = true), meta)
        } catch (e: CancellationException) {
            connection.close()
            throw e
        } catch (e: ProtocolException) {
            // A ProtocolException becomes a Refused outcome. As with failWith, nothing is sent to
            // the target.
            failWith(connection, e.code)
        } catch (_: Throwable) {
            connection.close()
            Outcome.Unreachable
        }
    }

    /**
     * Unlike abortSession, this sends no Refuse message and only closes the connection.
     */
    private fun failWith(connection: Connection, refusal: RefusalCode): Outcome {
        connection.close()
        return Outcome.Refused(refusal)
    }

    // ---- The target side ---------------------------------------------------

    /** Outcome of accepting a controller as the target. */
    sealed class Prove {
        /**
         * Carries the derived key, so connectWith can build the Welcome proof and session key
         * without deriving it again.
         */
        class Accepted(val key: ByteArray) : Prove()
        data class Refuse(val refusal: RefusalCode) : Prove()
    }

    /**
     * Answer one controller, start to finish.
     *
     * [checkReceiving] is consulted twice: before our challenge is
     * sent, and again after the proof has arrived.
     *
     * Throws only on cancellation.
     */
    suspend fun connectWith(
        connection: Connection,
        identity: Identity,
        checkReceiving: suspend () -> Boolean,
        secretProvider: suspend () -> ShareLink?,
    ): Outcome {
        return try {
            connection.connect(10_000)
            val firstMessage = fetchPayload(connection, timeoutMs = 10_000)
            val hello = firstMessage as? ChannelMessage.Hello
            // The controller must open with Hello. Anything else is answered with a MALFORMED
            // refusal.
            if (hello == null) return abortSession(connection, RefusalCode.MALFORMED)
            val controllerNonce = decodeKey(hello.nonce)
                ?: return abortSession(connection, RefusalCode.MALFORMED)

            // This first check runs before a nonce is made, so a target that is not receiving
            // reveals no challenge.
            if (!checkReceiving()) {
                // Refuse before sending our challenge.
                return abortSession(connection, RefusalCode.RECEIVING_DISABLED)
            }
            val meta = Meta(hello.deviceId, hello.deviceName, hello.kind)

            val nonce = ControllerCrypto.randomBytes()
            // The start time is taken just before the Challenge is sent. Together with received,
            // it feeds the expiry check in proveKey.
            val start = System.currentTimeMillis()
            deliver(connection, 
                ChannelMessage.Challenge(
                    deviceId = identity.deviceId,
                    deviceName = identity.deviceName,
                    kind = identity.kind,
                    nonce = base64Encode(nonce),
                )
            )
            val proofMessage = fetchPayload(connection, timeoutMs = 30_000)
            val received = System.currentTimeMillis()

            // Read the account and the receiving switch only after the
            // proof has arrived.
            val shareLink = secretProvider()
            val receiving = checkReceiving()
            // A Refuse decision sends the refusal code to the controller before closing. An
            // Accepted decision answers with Welcome.
            when (val decision = proveKey(
                message = proofMessage,
                start = start,
                received = received,
                shareLink = shareLink,
                receiving = receiving,
                nonce = nonce,
                controllerNonce = controllerNonce,
            )) {
                is Prove.Refuse -> abortSession(connection, decision.refusal)
                is Prove.Accepted -> {
                    // The target proof uses the same argument order that the controller checks
                    // against.
                    deliver(connection, 
                        ChannelMessage.Welcome(
                            ControllerCrypto.targetProof(decision.key, nonce, controllerNonce)
                        )
                    )
                    val sessionKey = ControllerCrypto.sessionKey(decision.key, nonce, controllerNonce)
                    Outcome.Accepted(
                        SecureChannel(sessionKey, isController = false),
                        meta,
                    )
                }
            }
        } catch (e: CancellationException) {
            connection.close()
            throw e
        } catch (e: ProtocolException) {
            // Here, unlike the controller side, a ProtocolException's code is also sent to the
            // peer as a Refuse.
            abortSession(connection, e.code)
        } catch (_: Throwable) {
            connection.close()
            Outcome.Unreachable
        }
    }

    /**
     * Decide whether to accept the controller's proof.
     *
     * The checks run in this order: not receiving, the wrong message,
     * nobody signed in, too late, then the wrong proof.
     */
    suspend fun proveKey(
        message: ChannelMessage,
        start: Long,
        received: Long,
        shareLink: ShareLink?,
        receiving: Boolean,
        nonce: ByteArray,
        controllerNonce: ByteArray,
    ): Prove {
        // Because this check comes first, a target that is not receiving reports
        // RECEIVING_DISABLED even if the message is malformed or nobody is signed in.
        if (!receiving) {
            return Prove.Refuse(RefusalCode.RECEIVING_DISABLED)
        }
        val auth = message as? ChannelMessage.Auth
            ?: return Prove.Refuse(RefusalCode.MALFORMED)
        if (shareLink == null) {
            return Prove.Refuse(RefusalCode.NOT_SIGNED_IN)
        }
        // The comparison is strict. With start 1_000 and received 31_000 the gap is 30_000, which
        // is accepted; with received 31_001 the result is EXPIRED.
        if (received - start > 30_000) {
            return Prove.Refuse(RefusalCode.EXPIRED)
        }
        // The key derivation runs on the Default dispatcher, and only after all the cheaper checks
        // have passed.
        val key = withContext(Dispatchers.Default) { shareLink.deriveKey() }
        val expected = ControllerCrypto.controllerProof(key, nonce, controllerNonce)
        if (!ControllerCrypto.equalsIgnoreCase(auth.proof, expected)) {
            // A shared account fingerprint means the proof itself is bad;
            // none shared means a different account.
            val sharesAccount = auth.accounts.any { shareLink.fingerprints.contains(it) }
            return Prove.Refuse(if (sharesAccount) RefusalCode.BAD_PROOF else RefusalCode.WRONG_ACCOUNT)
        }
        return Prove.Accepted(key)
    }

    private suspend fun abortSession(connection: Connection, refusal: RefusalCode): Outcome {
        // A failure to send the refusal is ignored, so the connection is still closed and the
        // refusal is still returned.
        runCatching { deliver(connection, ChannelMessage.Refuse(refusal)) }
        connection.close()
        return Outcome.Refused(refusal)
    }

    /**
     * Any decode error gives null, as does a result that is not exactly 32 bytes. For example, a
     * 44-character padded base64 string decodes to 32 bytes and passes.
     */
    private fun decodeKey(s: String): ByteArray? = runCatching {
        Base64.getDecoder().decode(s)
    }.getOrNull()?.takeIf { it.size == 32 }
}
