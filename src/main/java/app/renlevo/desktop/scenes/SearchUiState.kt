package app.renlevo.desktop.scenes

/** What the search strip shows: a search running, nothing found, a failure, or results ready. */
sealed interface SearchUiState {
    data class Loading(val message: String) : SearchUiState
    data class Empty(val message: String) : SearchUiState
    data class Error(val message: String) : SearchUiState
    data object Ready : SearchUiState
}
