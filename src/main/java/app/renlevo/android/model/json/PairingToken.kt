package app.renlevo.android.model.json

import java.security.SecureRandom

/**
 * A random 32-byte pairing token and the time it was issued.
 */
class PairingToken(val bytes: ByteArray, val issuedAtMs: Long) {
    companion object {
        /**
         * One shared SecureRandom serves every token instead of seeding one per call.
         */
        private val random: SecureRandom = SecureRandom()

        fun generate(issuedAtMs: Long = System.currentTimeMillis()): PairingToken {
            val bytes = ByteArray(32)
            random.nextBytes(bytes)
            return PairingToken(bytes, issuedAtMs)
        }
    }
}
