package app.renlevo.desktop

private suspend fun AppController.setReplayGainEnabledImpl(flag: Boolean) {
    // ReplayGain is on while its mode is not Off (ReplayGainSettings); copy keeps every other field unchanged.
    settingsStore.update { it.copy(replayGain = it.replayGain.copy(mode = if (flag) app.renlevo.android.model.GainMode.AUTO else app.renlevo.android.model.GainMode.OFF)) }
}
