/*
 * Checks how DeepLinkResolver handles a server query parameter. The link either proceeds on the
 * active server, asks to switch first to the one saved server that matches, or is refused. In both
 * accepted cases the parameter is stripped from the link.
 */
package app.renlevo.android.model

import app.renlevo.android.model.DeepLinkResolver.LinkResult
import app.renlevo.android.model.DeepLinkResolver.Refusal
import kotlin.test.Test
import kotlin.test.assertEquals

class DeepLinkServerTest {
    private val home = ServerConfig("http://home.lan:4533", "demo", "x")
    private val work = ServerConfig("https://music.work.example/", "ann", "y")
    private val workToo = ServerConfig("https://music.work.example", "bob", "z")

    /**
     * credentialsFor returns each config unchanged, and the active server has id s1 and name
     * Living Room.
     */
    private fun resolve(link: String, servers: List<ServerConfig> = listOf(home, work)) =
        DeepLinkResolver.resolve(link, servers, activeId = "s1", activeName = "Living Room", credentialsFor = { it })

    @Test
    fun serverParameterPicksTheSavedServerOrRefuses() {
        // The active server's name matches ignoring case, with + read as a space, so the link
        // proceeds without the parameter.
        assertEquals(LinkResult.Proceed("renlevo://play?id=7"), resolve("renlevo://play?server=living+room&id=7"))
        // host:port picks the home server, and the switch carries the link without the server
        // parameter.
        assertEquals(LinkResult.SwitchFirst(home, "renlevo://play?id=7"), resolve("renlevo://play?id=7&server=home.lan:4533"))
        // user@host picks that user's server, although its saved URL ends in a slash.
        assertEquals(LinkResult.SwitchFirst(work, "renlevo://search"), resolve("renlevo://search?server=ann@music.work.example"))
        // A bare host shared by two saved servers is ambiguous.
        assertEquals(LinkResult.Refuse(Refusal.Ambiguous("music.work.example")),
            resolve("renlevo://search?server=music.work.example", listOf(home, work, workToo)))
        assertEquals(LinkResult.Refuse(Refusal.NoMatch("elsewhere")), resolve("renlevo://play?server=elsewhere"))
        // A link with another scheme passes through unchanged, server parameter included.
        assertEquals(LinkResult.Proceed("https://x.example/?server=a"), resolve("https://x.example/?server=a"))
    }
}
