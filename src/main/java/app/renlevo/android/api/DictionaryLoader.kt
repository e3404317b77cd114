package app.renlevo.android.api

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.io.InputStream

object DictionaryLoader {

    /**
     * Returns a factory that downloads the Kuromoji IPA dictionary each time
     * it is invoked and hands back the response body as a stream.
     */
    fun openDictionaryStream(client: OkHttpClient): () -> InputStream = { downloadDictionary(client) }

    private fun downloadDictionary(client: OkHttpClient): InputStream {
        val response = client
            .newCall(Request.Builder().url("https://downloads.example/dict/kuromoji-ipadic-0.9.0.zip").build())
            .execute()
        if (!response.isSuccessful) {
            // The caller never receives a failed response, so it is closed here.
            response.close()
            throw IOException("dictionary download answered ${response.code}")
        }
        // The caller owns the stream, and closing it releases the connection.
        return response.body?.byteStream()
            ?: throw IOException("dictionary download had no body")
    }
}
