package app.renlevo.android.model

/**
 * Four directions as a fixed enum: two vertical, two horizontal.
 */
enum class Direction {
    UP, DOWN, LEFT, RIGHT
}
