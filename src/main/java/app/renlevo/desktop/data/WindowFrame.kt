/*
 * A window's position and size as four floats, in serializable form.
 */
package app.renlevo.desktop.data

import kotlinx.serialization.Serializable

@Serializable
data class WindowFrame(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
)
