package app.renlevo.desktop.librarydoctor

import app.renlevo.android.model.KeyValueStore2
import app.renlevo.android.model.LyricsCacheHolder
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.data.AppDirectories
import java.nio.file.Path

/**
 * The desktop bindings for Library Doctor's flags: a flag store backed by
 * [SettingsStore], and installing a server config into [LyricsCacheHolder].
 */
internal object LyricsFlagBinder {
    /** The one binder, as callers that hold it by name read it. */
    val shared: LyricsFlagBinder get() = this

    /** A [KeyValueStore2] backed by a desktop settings file (string values only). */
    fun createFlagStore(path: Path = AppDirectories.dataDir().resolve("lyrics-flags.json")): KeyValueStore2 {
        // By default the store is the lyrics-flags.json file in the app data directory.
        val settings = SettingsStore(path)
        return object : KeyValueStore2 {
            override fun getValue(key: String): String? = settings.getValue(key)

            override fun setValue(key: String, value: String) = settings.setValue(key, value)
        }
    }

    /** Installs the config into [LyricsCacheHolder], or clears it when there is none. */
    fun applyServerConfig(config: ServerConfig?, flags: KeyValueStore2) {
        // Without a config there is no server to bind the cache to, so the holder is cleared
        // rather than left as it was.
        if (config == null) {
            LyricsCacheHolder.closeSession()
        } else {
            // The same flag store is handed over, so flags written here are what the cache reads.
            LyricsCacheHolder.openSession(
                id = config.baseUrl,
                lrcId = config.username,
                store = flags,
            )
        }
    }
}
