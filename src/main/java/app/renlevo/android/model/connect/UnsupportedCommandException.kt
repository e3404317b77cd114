package app.renlevo.android.model.connect

// Commande Connect non prise en charge ; `code` est l'identifiant de la commande reçue.
class UnsupportedCommandException(
    val code: Int,
) : Exception("unsupported command $code")
