package app.renlevo.android.model.connect

// Fenêtre de file : ses éléments, l'indice courant et l'indice de départ.
data class ConnectWindow<T>(
    val items: List<T>,
    val index: Int,
    val start: Int,
)
