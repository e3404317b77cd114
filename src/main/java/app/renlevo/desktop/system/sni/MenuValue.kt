/*
 * A menu property value is either a boolean flag or a text string.
 */
package app.renlevo.desktop.system.sni

/**
 * Being sealed, a `when` over Bool and Text covers every case.
 */
internal sealed interface MenuValue {
    data class Bool(val value: Boolean) : MenuValue
    data class Text(val value: String) : MenuValue
}
