package app.renlevo.android.model

/**
 * Work and movement names, with the movement's number when known (otherwise null).
 */
data class DerivedWork(
    val workName: String,
    val movementName: String,
    val movementNumber: Int?,
)
