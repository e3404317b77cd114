/*
 * Holds one year together with its number of albums as a plain value.
 */
package app.renlevo.android.model

data class YearCount(val year: Int, val albums: Int)
