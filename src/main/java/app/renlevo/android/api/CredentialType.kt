package app.renlevo.android.api

/**
 * Kinds of credential a session can authenticate with.
 */
enum class CredentialType { TOKEN_SALT, PASSWORD, API_KEY }
