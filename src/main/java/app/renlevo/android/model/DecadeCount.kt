/*
 * Holds one decade's album total, its year counts and a fraction.
 */
package app.renlevo.android.model

data class DecadeCount(
    val decade: Int,
    val albums: Int,
    val years: List<YearCount>,
    val fraction: Double,
)
