package app.renlevo.android.model.json

object PayloadValidator {
    // Checks an inbound frame in order: receiving switch, frame type,
    // sign-in, token age, then the proof before the payload is parsed.
    fun validate(
        frame: SendToMessage,
        token: PairingToken,
        nowMs: Long,
        shareLink: ShareLink?,
        receivingEnabled: Boolean,
    ): Reply {
        if (!receivingEnabled) return Reply.Refuse(ErrorCode.RECEIVING_DISABLED)
        if (frame !is SendToMessage.Transfer) return Reply.Refuse(ErrorCode.MALFORMED)
        val share = shareLink ?: return Reply.Refuse(ErrorCode.NOT_SIGNED_IN)
        // A token issued in the future passes; one older than 30,000 ms is refused.
        if (nowMs - token.issuedAtMs > 30_000L) {
            return Reply.Refuse(ErrorCode.EXPIRED)
        }

        // proof before parsing any queue bytes.
        val payloadBytes = JsonCodec.decodeBase64(frame.payload)
            ?: return Reply.Refuse(ErrorCode.MALFORMED)
        if (!HmacSigner.verify(share.deriveKey(), token.bytes, payloadBytes, frame.proof)) {
            // Any known account fingerprint makes this a bad proof; none known reports the wrong
            // account.
            val anyKnown = frame.accounts.any { it in share.fingerprints }
            return Reply.Refuse(if (anyKnown) ErrorCode.BAD_PROOF else ErrorCode.WRONG_ACCOUNT)
        }

        // Parse and validation failures become refusals carrying their own code.
        return try {
            Reply.Accept(SendToPayload.parse(payloadBytes))
        } catch (e: PayloadException) {
            Reply.Refuse(e.code)
        }
    }
}
