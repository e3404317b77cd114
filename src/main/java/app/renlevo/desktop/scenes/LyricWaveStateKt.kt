package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * A new key discards the previous state together with its curves.
 */
@Composable
fun rememberLyricWave(key: Any?): LyricWaveState = remember(key) { LyricWaveState() }
