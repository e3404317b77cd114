package app.renlevo.android.model

/** A settings write that [SettingsStore.saveAll] has begun; [flush] completes it. */
fun interface PendingFlush {
    suspend fun flush()
}
