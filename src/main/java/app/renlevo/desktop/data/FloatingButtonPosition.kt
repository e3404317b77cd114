/*
 * Holds a floating button's position as serializable fractional X and Y values.
 */
package app.renlevo.desktop.data

import kotlinx.serialization.Serializable

@Serializable
data class FloatingButtonPosition(
    val fractionX: Double,
    val fractionY: Double,
)
