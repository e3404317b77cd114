/*
 * Holds used, total and free storage in gigabytes; each value defaults to zero.
 */
package app.renlevo.desktop.rockbox

data class RockboxCapacity(val usedGb: Double = 0.0, val totalGb: Double = 0.0, val freeGb: Double = 0.0)
