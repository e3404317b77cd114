package app.renlevo.android.model

/** Positions on a curve over the unit interval. */
object UnitCurve {
    /** [value] pulled into 0..1. */
    fun normalize(value: Double): Double = value.coerceIn(0.0, 1.0)
}
