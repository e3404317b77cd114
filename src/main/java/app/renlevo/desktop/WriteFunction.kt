package app.renlevo.desktop

import app.renlevo.android.model.KeyStore2

class WriteFunction(
    private val keyStore: KeyStore2
) {
    fun write(s: String) {
        // The string is passed to the key store as given, unmodified.
        keyStore.writeDefault(s)
    }
}
