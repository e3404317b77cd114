package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Maps each settings value to the pair of its audio output module and device.
 */
fun Flow<DesktopSettings>.audioOutputModulePairs(): Flow<Pair<String, String>> =
    map { it.audioOutputModule.orEmpty() to it.audioOutputDevice.orEmpty() }
