package app.renlevo.android.api

/** What became of one favorite change: sent to the server, held in the queue, or refused by the server. */
enum class FavoriteSendState { SENT, QUEUED, REFUSED }
