/*
 * Holds a pixel position on the equalizer graph, where y increases toward lower gain.
 */
package app.renlevo.android.model

data class EqualizerGraphPoint(val x: Double, val y: Double)
