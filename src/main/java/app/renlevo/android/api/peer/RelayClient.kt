package app.renlevo.android.api.peer

import app.renlevo.android.model.json.ErrorCode
import app.renlevo.android.model.json.HmacSigner
import app.renlevo.android.model.json.IpAddresses
import app.renlevo.android.model.json.SendToMessage
import app.renlevo.android.model.json.PairingToken
import app.renlevo.android.model.json.PayloadException
import app.renlevo.android.model.json.PayloadValidator
import app.renlevo.android.model.json.Reply
import app.renlevo.android.model.json.SendToPayload
import app.renlevo.android.model.json.ShareLink
import app.renlevo.android.model.json.base64Encode
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opening send-to connections and running either side of a two-way exchange
 * around the [PayloadValidator].
 */
object RelayClient {
    /**
     * Whether [socket]'s peer address is a private/LAN address.
     */
    fun isPeerAllowed(socket: Socket): Boolean =
        socket.inetAddress?.address?.let(IpAddresses::isPrivateAddress) ?: false

    /** Opens a send-to connection to [host]:[port]. */
    fun openConnection(host: String, port: Int): SendToConnection {
        val socket = Socket()
        try {
            socket.tcpNoDelay = true
            // Connect timeout is 6000 ms; a timeout surfaces as an IOException.
            socket.connect(InetSocketAddress(host, port), 6000)
        } catch (e: IOException) {
            // Closing on a failed connect keeps the socket from leaking; runCatching keeps a close
            // failure from replacing the original exception.
            runCatching { socket.close() }
            throw e
        }
        return SendToConnection(socket)
    }

    /**
     * Socket reads and writes block, so they run on the IO dispatcher.
     */
    private suspend fun <T> runOnIo(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    /**
     * The responder side of one connection: wait for a Hello, answer with a
     * Challenge, validate the Transfer and report the outcome back. Refusal
     * frames are sent on a best-effort basis; failures sending them are ignored.
     *
     * @param isEnabled whether receiving is currently enabled.
     * @param shareLink the current share link, if any.
     * @param onSend    plays an accepted payload; returns whether that succeeded.
     * @param log       receives diagnostic lines.
     */
    suspend fun runSendLoop(
        connection: SendToConnection,
        isEnabled: () -> Boolean,
        shareLink: () -> ShareLink?,
        onSend: suspend (SendToPayload, peerName: String, nowMillis: Long) -> Boolean,
        log: (String) -> Unit,
    ) {
        try {
            val hello = try {
                runOnIo { connection.receive(10_000L) }
            } catch (e: PayloadException) {
                runOnIo { runCatching { connection.send(SendToMessage.Refuse(e.code)) } }
                return
            }
            // Any first frame other than Hello is treated as malformed.
            if (hello !is SendToMessage.Hello) {
                runOnIo { runCatching { connection.send(SendToMessage.Refuse(ErrorCode.MALFORMED)) } }
                return
            }
            val peerName = hello.deviceName
            // Checked before a token is generated, so a disabled receiver never issues a
            // Challenge.
            if (!isEnabled()) {
                // Receiving disabled: refuse before issuing a challenge.
                runOnIo { runCatching { connection.send(SendToMessage.Refuse(ErrorCode.RECEIVING_DISABLED)) } }
                return
            }
            val token = PairingToken.generate()
            runOnIo { connection.send(SendToMessage.Challenge(base64Encode(token.bytes))) }
            val transfer = try {
                runOnIo { connection.receive(30_000L) }
            } catch (e: PayloadException) {
                runOnIo { runCatching { connection.send(SendToMessage.Refuse(e.code)) } }
                return
            }
            // Taken before key derivation, so the validator and onSend both get the time the
            // Transfer arrived, not counting derivation.
            val nowMillis = System.currentTimeMillis()
            val link = shareLink()
            if (link != null) {
                // The derived key itself is not used here.
                withContext(Dispatchers.Default) { link.deriveKey() }
            }
            val reply = PayloadValidator.validate(
                frame = transfer,
                token = token,
                nowMs = nowMillis,
                shareLink = link,
                receivingEnabled = isEnabled(),
            )
            when (reply) {
                is Reply.Refuse -> {
                    log("refused a send from $peerName: ${reply.refusal.code}")
                    runOnIo { runCatching { connection.send(SendToMessage.Refuse(reply.refusal)) } }
                }
                is Reply.Accept -> {
                    val tracks = reply.payload.trackIds.size
                    log("send from $peerName: $tracks tracks at index " +
                        reply.payload.index)
                    val accepted = try {
                        onSend(reply.payload, peerName, nowMillis)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        log("playing a send failed: $e")
                        false
                    }
                    runOnIo {
                        runCatching {
                            connection.send(
                                if (accepted) SendToMessage.Accepted
                                else SendToMessage.Refuse(ErrorCode.PLAYBACK_FAILED),
                            )
                        }
                    }
                }
            }
        } catch (e: IOException) {
            log("receive ended early: $e")
        } finally {
            // Runs on every path, including the early returns and cancellation.
            connection.close()
        }
    }

    /**
     * The sender side of one connection: send [hello], answer the responder's
     * Challenge with a signature over its nonce and [payload], and read exactly
     * one final frame — Accepted on success, a typed Refuse otherwise. `null` is
     * success: the responder accepted.
     */
    suspend fun exchange(
        payload: ByteArray,
        share: ShareLink,
        connect: () -> SendToConnection,
        hello: SendToMessage.Hello,
        log: (String) -> Unit,
    ): SendToState? {
        withContext(Dispatchers.Default) { share.deriveKey() }
        // Stays null if connect throws, in which case finally has nothing to close.
        var connection: SendToConnection? = null
        try {
            connection = runOnIo { connect() }
            // Non-null copy for the lambdas below; the nullable var stays so finally can close
            // whatever was opened.
            val opened = connection
            runOnIo { opened.send(hello) }
            val challenge = runOnIo { opened.receive(10_000L) }
            if (challenge is SendToMessage.Challenge) {
                val nonce = runCatching {
                    Base64.getDecoder().decode(challenge.nonce)
                }.getOrNull()
                // Anything but exactly 32 decoded bytes, including invalid Base64, is refused as
                // MALFORMED and nothing is signed.
                if (nonce == null || nonce.size != 32) {
                    return SendToState.Refused(ErrorCode.MALFORMED)
                }
                val mac = HmacSigner.sign(share.deriveKey(), nonce, payload)
                runOnIo {
                    opened.send(
                        SendToMessage.Transfer(
                            accounts = share.fingerprints,
                            payload = base64Encode(payload),
                            proof = mac,
                        ),
                    )
                }
            } else if (challenge is SendToMessage.Refuse) {
                return SendToState.Refused(challenge.refusal)
            } else {
                return SendToState.Refused(ErrorCode.MALFORMED)
            }
            // The final frame is sent only after the responder has validated and run onSend, so
            // this wait is longer than the responder's 30 s wait for the Transfer.
            val reply = runOnIo { opened.receive(45_000L) }
            return when (reply) {
                SendToMessage.Accepted -> null
                is SendToMessage.Refuse -> SendToState.Refused(reply.refusal)
                else -> SendToState.Refused(ErrorCode.MALFORMED)
            }
        } catch (e: PayloadException) {
            // Protocol errors keep their own code; only I/O failures count as Unreachable.
            return SendToState.Refused(e.code)
        } catch (e: IOException) {
            log("send failed: $e")
            return SendToState.Unreachable
        } finally {
            connection?.close()
        }
    }
}
