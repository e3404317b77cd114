package app.renlevo.desktop

import app.renlevo.android.model.KeyStore2

internal class ModelWriterRef(private val store: KeyStore2) : (String?) -> Unit {

    /**
     * A null value reaches store.write as is; no filtering happens here.
     */
    override fun invoke(value: String?) { store.writeDefault(value) }
}
