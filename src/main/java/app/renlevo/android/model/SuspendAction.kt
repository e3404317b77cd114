package app.renlevo.android.model

/** An injected suspending side effect. */
fun interface SuspendAction { suspend fun execute() }
