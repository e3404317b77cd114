package app.renlevo.android.model

import java.util.UUID

// Random identifier, generated once per process.
object InstallationIdHolder {
    /**
     * A new value at every process start, so it differs across launches.
     */
    val instanceId: String = UUID.randomUUID().toString()
}
