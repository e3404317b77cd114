/*
 * Turns a raw Compose key code into a short readable label by looking it up in a map that is
 * filled once when the object is first used. Letters, digits and F1 to F12 get their labels from
 * their position in a list. Space, arrows, punctuation, Tab and Delete are listed one by one.
 */
package app.renlevo.desktop

import androidx.compose.ui.input.key.Key

// Compose key code → readable label. Anything not in the map returns null.
object KeyLabels {
    private val labels = buildMap<Key, String> {
        val letters = listOf(
            Key.A, Key.B, Key.C, Key.D, Key.E, Key.F, Key.G, Key.H, Key.I, Key.J,
            Key.K, Key.L, Key.M, Key.N, Key.O, Key.P, Key.Q, Key.R, Key.S, Key.T,
            Key.U, Key.V, Key.W, Key.X, Key.Y, Key.Z,
        )
        // Character arithmetic from 'A', so index 0 gives "A" and index 25 gives "Z".
        letters.forEachIndexed { i, key -> put(key, ('A' + i).toString()) }

        val digits = listOf(
            Key.Zero, Key.One, Key.Two, Key.Three, Key.Four,
            Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine,
        )
        // The list runs from Zero to Nine, so each index is also the digit's value: index 7 gives
        // "7".
        digits.forEachIndexed { i, key -> put(key, i.toString()) }

        // The label uses i + 1 because the index starts at 0: index 11 gives "F12".
        listOf(
            Key.F1, Key.F2, Key.F3, Key.F4, Key.F5, Key.F6,
            Key.F7, Key.F8, Key.F9, Key.F10, Key.F11, Key.F12,
        ).forEachIndexed { i, key -> put(key, "F${i + 1}") }

        put(Key.Spacebar, "Space")
        put(Key.DirectionLeft, "Left")
        put(Key.DirectionRight, "Right")
        put(Key.DirectionUp, "Up")
        put(Key.DirectionDown, "Down")
        put(Key.Comma, ",")
        put(Key.Period, ".")
        put(Key.LeftBracket, "[")
        put(Key.RightBracket, "]")
        put(Key.Equals, "=")
        put(Key.Plus, "+")
        put(Key.Minus, "-")
        put(Key.Slash, "/")
        put(Key.Semicolon, ";")
        put(Key.Apostrophe, "'")
        put(Key.Backslash, "\\")
        put(Key.Grave, "`")
        put(Key.Tab, "Tab")
        put(Key.Delete, "Delete")
        put(Key.F4, "F4")
    }

    /**
     * Wraps the raw Long code in a Key for the lookup; a key with no entry here gives null.
     */
    fun labelOf(key: Long): String? = labels[Key(key)]
}
