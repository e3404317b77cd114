package app.renlevo.desktop

import app.renlevo.android.model.KeyStore2

class ReadFunction(
    private val keyStore: KeyStore2
) {
    /**
     * Returns exactly what the key store yields, without caching or transformation.
     */
    fun read(): String = keyStore.readDefault().orEmpty()
}
