/*
 * Checks how SubsonicUrlBuilder and SubsonicAuth put credentials on request URLs. By default a URL
 * gets a salted MD5 token, and after saveUsername it gets the password in p instead. An empty
 * username selects API-key mode, and stream URLs are re-signed. The chosen mode lives in the
 * ServerSettings instance, so a second builder made with the same settings sees the switch.
 */
package app.renlevo.android.api

import app.renlevo.android.model.PasswordCodec
import app.renlevo.android.model.ServerConfig
import java.security.MessageDigest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import okhttp3.HttpUrl.Companion.toHttpUrl

class SubsonicAuthTest {
    private val config = ServerConfig(baseUrl = "http://music.test:4533", username = "demo", password = "demo")

    /**
     * Lower-case hex MD5 of the string's UTF-8 bytes, the form the t parameter is compared
     * against; %02x pads each byte to two digits, so 0x0a becomes 0a.
     */
    private fun md5(text: String) =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun `a request is signed with user, token and salt, then with the hex password once the token is refused`() {
        val settings = ServerSettings()
        val builder = SubsonicUrlBuilder(config, null, settings)
        // Single-valued extras come as a map and repeated ones as a list of pairs, so songId
        // appears twice and in the given order.
        val url = builder.buildUrl("getAlbum", mapOf("id" to "7"), listOf("songId" to "a", "songId" to "b"))
        assertEquals("http://music.test:4533/rest/getAlbum", url.newBuilder().query(null).build().toString())
        val salt = url.queryParameter("s")!!
        // The token is the MD5 of the password followed by the random salt, so it can only be
        // checked against the salt read back from the same URL.
        assertEquals(md5("demo$salt"), url.queryParameter("t"))
        assertEquals(listOf("demo", "1.16.1", "RenleVo", "json", "7"), listOf("u", "v", "c", "f", "id").map { url.queryParameter(it) })
        assertEquals(listOf("a", "b"), url.queryParameterValues("songId"))
        assertNull(url.queryParameter("p"))

        builder.saveUsername()
        val legacy = builder.buildUrl("ping")
        // In password mode the token and salt are gone and p carries the enc:-prefixed form.
        assertEquals("enc:64656d6f", legacy.queryParameter("p"))
        assertEquals(null to null, legacy.queryParameter("t") to legacy.queryParameter("s"))
        // the mode is kept per server and user, for every builder of that server
        assertEquals(CredentialType.PASSWORD, SubsonicUrlBuilder(config, "http://music.test:4533/", settings).authMode())
    }

    @Test
    fun `an API key replaces user and password`() {
        // An empty username with a PasswordCodec-encoded password selects apiKey mode, and the
        // spaces around the key are trimmed before it is sent.
        val keyed = config.copy(username = "", password = PasswordCodec.encode(" k3y "))
        val url = SubsonicUrlBuilder(keyed, null, ServerSettings()).buildUrl("ping")
        assertEquals("k3y", url.queryParameter("apiKey"))
        assertEquals(listOf(null, null, null, null), listOf("u", "t", "s", "p").map { url.queryParameter(it) })
    }

    @Test
    fun `a stream URL is re-signed only for the configured server and user`() {
        val settings = ServerSettings()
        val stream = "http://music.test:4533/rest/stream?u=demo&t=old&s=salt1&id=9&maxBitRate=128".toHttpUrl()
        // Only the credentials change: the token is recomputed over the URL's own salt, and id and
        // maxBitRate are kept.
        val rewritten = SubsonicAuth.rewriteUrl(stream, config, settings)!!
        assertEquals(md5("demosalt1"), rewritten.queryParameter("t"))
        assertEquals(listOf("9", "128"), listOf(rewritten.queryParameter("id"), rewritten.queryParameter("maxBitRate")))
        // A different host, or a u naming another user, gives null rather than a URL carrying this
        // server's credentials.
        assertNull(SubsonicAuth.rewriteUrl("http://elsewhere.test/rest/stream?id=9".toHttpUrl(), config, settings))
        assertNull(SubsonicAuth.rewriteUrl("http://music.test:4533/rest/stream?u=eve&id=9".toHttpUrl(), config, settings))
    }
}
