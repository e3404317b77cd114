/*
 * Groups the glyph, hex tint and possibly empty label for one mix button.
 */
package app.renlevo.android.model

data class MixButtonSpec(val glyph: MixStyle, val tintHex: String, val label: String)
