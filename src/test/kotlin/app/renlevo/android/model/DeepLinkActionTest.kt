package app.renlevo.android.model

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DeepLinkActionTest {
    @Test
    fun everyActionComesBackFromItsUrl() {
        // Names with &, / and quotes, and a nested settings URL with its own query, check that
        // parse decodes exactly what toUrl escapes.
        val actions = listOf(
            DeepLinkAction.PlayArtist("Miles Davis & Co", shuffle = true),
            DeepLinkAction.PlayPlaylist("Late night / 2", shuffle = false),
            DeepLinkAction.Search("artist:\"Miles Davis\" year:1960s"),
            DeepLinkAction.ToggleFavorite,
            DeepLinkAction.SetOfflineMode(enabled = false),
            DeepLinkAction.OpenSettingsLink("renlevo://settings?v=1&p.gapless=0"),
        )
        for (action in actions) assertEquals(action, DeepLinkAction.parse(action.toUrl()))
    }

    @Test
    fun parseTrimsNamesAndRefusesWhatItCannotRun() {
        // Scheme case and TRUE are accepted, + becomes a space, a trailing slash on the path is
        // allowed, and the name is trimmed.
        assertEquals(DeepLinkAction.PlayArtist("Daft Punk", shuffle = true), DeepLinkAction.parse("RENLEVO://play/artist/?name=+Daft+Punk+&shuffle=TRUE"))
        assertEquals(DeepLinkAction.SetOfflineMode(true), DeepLinkAction.parse("renlevo://offline-mode?enabled=on"))
        // A name of only spaces, an enabled value outside BooleanParser's words, an unknown path
        // and a scheme other than renlevo each give null.
        assertNull(DeepLinkAction.parse("renlevo://play/artist?name=%20%20"))
        assertNull(DeepLinkAction.parse("renlevo://offline-mode?enabled=yes"))
        assertNull(DeepLinkAction.parse("renlevo://play/album?name=x"))
        assertNull(DeepLinkAction.parse("http://play/artist?name=x"))
    }

    @Test
    fun booleanParserKnowsOnlyItsSixWords() {
        // Case and surrounding spaces are ignored: 1, on and true give true, and 0, off and false
        // give false.
        assertEquals(listOf(true, true, true, false, false, false), listOf(" 1", "ON", "true", "0", "Off", "FALSE ").map { BooleanParser.parseBoolean(it) })
        assertNull(BooleanParser.parseBoolean("yes"))
        assertNull(BooleanParser.parseBoolean(null))
    }
}
