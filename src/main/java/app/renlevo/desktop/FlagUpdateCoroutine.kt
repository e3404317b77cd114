package app.renlevo.desktop

private suspend fun AppController.setReplayGainEnabledImpl(flag: Boolean) {
    // copy changes only replayGainEnabled and keeps every other field unchanged.
    settingsStore.update { it.copy(replayGainEnabled = flag) }
}
