/*
 * Checks SettingsLinkCodec both ways. buildLink leaves out unknown keys and off-contract values
 * after v=1, and parseLink returns Ok with a payload or Refused with a SettingsLinkError. A
 * payload sorts each key into values, rejected or ignored, so one bad setting does not spoil the
 * rest.
 */
package app.renlevo.android.model

import app.renlevo.android.model.SettingValue.BoolValue
import app.renlevo.android.model.SettingValue.ItemsValue
import app.renlevo.android.model.SettingValue.NumValue
import app.renlevo.android.model.SettingValue.TextValue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class SettingsLinkCodecTest {
    private fun payload(link: String) = assertIs<SettingsParseResult.Ok>(SettingsLinkCodec.parseLink(link)).payload

    private fun refusal(link: String) = assertIs<SettingsParseResult.Refused>(SettingsLinkCodec.parseLink(link)).error

    @Test
    fun builtLinkParsesBackToTheSameValues() {
        val values = mapOf(
            "p.gapless" to BoolValue(false), "a.tint" to NumValue(75), "a.theme" to TextValue("light"),
            "h.order" to ItemsValue(listOf("hero", "favorited")), "a.accent" to TextValue("FF8800"),
            "a.songMenuOff" to ItemsValue(listOf("snooze", "download")),
        )
        // The unknown keys no.such and a.theme2 are dropped, so parsing gives back exactly values.
        val link = SettingsLinkCodec.buildLink(values + ("no.such" to BoolValue(true)) + ("a.theme2" to TextValue("x")))
        assertEquals("renlevo://settings?v=1&", link.take(23))
        assertEquals(values, payload(link).values)
        // An off-contract value is never written into a link.
        assertEquals("renlevo://settings?v=1", SettingsLinkCodec.buildLink(mapOf("a.theme" to TextValue("pink"), "p.gapless" to NumValue(1))))
    }

    @Test
    fun linksWithoutOneValidVersionAreRefused() {
        assertEquals(SettingsLinkError.NOT_A_SETTINGS_LINK, refusal("renlevo://settingsx?v=1"))
        assertEquals(SettingsLinkError.MISSING_VERSION, refusal("renlevo://settings?p.gapless=1"))
        // A second v is refused even when both say 1, so a link carries exactly one version.
        assertEquals(SettingsLinkError.UNSUPPORTED_VERSION, refusal("renlevo://settings?v=1&v=1"))
        assertEquals(SettingsLinkError.UNSUPPORTED_VERSION, refusal("renlevo://settings?v=0"))
        assertEquals(SettingsLinkError.TOO_LONG, refusal("renlevo://settings?v=1&x=" + "a".repeat(4096)))
        // The padded link runs past 4,100 characters, and the other has 201 parameters.
        assertEquals(SettingsLinkError.TOO_MANY_ITEMS, refusal("renlevo://settings?v=1" + (1..200).joinToString("") { "&k$it=1" }))
    }

    @Test
    fun eachSettingIsCheckedOnItsOwn() {
        // Spaces and #frag are stripped, %64 decodes to d and v=2 is accepted. The repeated
        // p.gapless and the bad h.tiles value are rejected, while 130 and 60 are clamped to 100
        // and 50. x and the second hero leave h.order, and zz is ignored.
        val p = payload(" renlevo://settings?v=2&p.gapless=1&p.gapless=1&a.tint=130&p.pauseFadeSec=60&h.order=x,hero,hero&h.tiles=huge&zz=1&a.theme=%64ark#frag ")
        assertEquals(mapOf("a.tint" to NumValue(100), "p.pauseFadeSec" to NumValue(50), "h.order" to ItemsValue(listOf("hero")), "a.theme" to TextValue("dark")), p.values)
        assertEquals(listOf("p.gapless", "h.tiles"), p.rejected)
        assertEquals(listOf("zz"), p.ignored)
        assertEquals(true, p.isAtLeastVersion2)
        // decodeValue refuses a leading plus and an empty home order, yet reads an empty hidden
        // list as no items.
        assertEquals(null, SettingsLinkCodec.decodeValue("+5", SettingKind.FixedPointKind(0, 10, 1)))
        assertEquals(null, SettingsLinkCodec.decodeValue("", SettingKind.HomeOrderKind))
        assertEquals(ItemsValue(emptyList()), SettingsLinkCodec.decodeValue("", SettingKind.HomeHiddenKind))
    }
}
