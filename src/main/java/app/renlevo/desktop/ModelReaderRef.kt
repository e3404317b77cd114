package app.renlevo.desktop

import app.renlevo.android.model.KeyStore2

internal class ModelReaderRef(private val store: KeyStore2) : () -> String {

    /**
     * Reads from the store on every call; nothing is cached here.
     */
    override fun invoke(): String = store.readDefault().orEmpty()
}
