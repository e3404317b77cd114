/*
 * Runs one connection attempt from the pairing form. It first checks the optional client
 * certificate, then builds a ServerConfig from the form fields and pings the server. With an API
 * key, it also looks up the account name and stores it as the username. A failure is described and
 * reported, and the attempt stops. On success, the API and config are handed to the AppController,
 * saved and published, and health monitoring starts. Each return path clears connectingState.
 */
package app.renlevo.desktop

import app.renlevo.android.api.ApiKeyAuthException
import app.renlevo.android.api.SubsonicException
import app.renlevo.android.api.TlsConfigurator
import app.renlevo.android.model.PasswordCodec
import app.renlevo.android.model.ServerConfig
import kotlinx.coroutines.CoroutineScope
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Base64

class PairingFormConnect(
    private val form: PairingFormState,
    private val app: AppController,
) : suspend (CoroutineScope) -> Unit {
  @Suppress("LongMethod", "ReturnCount")
  override suspend fun invoke(scope: CoroutineScope) {
    // The certificate file must load and hold a key entry under the given password. If so, its
    // bytes are stored in the config as Base64 text; if not, an error is shown and the value is
    // null.
    val certificateBase64 =
        form.clientCertificatePath?.let { path ->
          val bytes = runCatching { File(path).readBytes() }.getOrNull()
          if (bytes == null ||
              !TlsConfigurator.containsKeyEntry(
                  ByteArrayInputStream(bytes), form.clientCertificatePassword)) {
            app.showError(
                "Could not import. Check the password and that it is a .p12 / .pfx file.", form)
            app.connectingState.value = false
            return@let null
          }
          Base64.getEncoder().encodeToString(bytes)
        }

    // A null value with a path set means the import failed and the error is already shown, so the
    // attempt stops here. With no path, null just means no certificate.
    if (form.clientCertificatePath != null && certificateBase64 == null) return

    var config =
        ServerConfig(
            baseUrl = AppController.encryptor.encrypt(form.serverUrl),
            username = if (form.usesApiKey) "" else form.username.trim(),
            password = if (form.usesApiKey) PasswordCodec.encode(form.apiKey) else form.password,
            localUrl =
                form.localUrl.trim().takeIf { it.isNotBlank() }?.let(AppController.encryptor::encrypt),
            customHeaders = form.toHeaderMap(),
            clientCertificate = certificateBase64,
            clientCertificatePassword =
                if (certificateBase64 != null) form.clientCertificatePassword else null,
        )

    app.setErrorMessage(null)
    app.setConnecting(true)
    // This check runs after the connecting flag is raised, so the flag is cleared again by hand
    // before returning.
    if (form.usesApiKey && form.apiKey.isBlank()) {
      app.showError("Please enter an API key.", form)
      app.connectingState.value = false
      return
    }
    val start = System.currentTimeMillis()
    // The ping, the remapped API errors and the missing-account case all end up in one outcome
    // that is checked below.
    val outcome = runCatching {
      val result =
          try {
            app.createApi(config).ping()
          } catch (error: SubsonicException.ApiErrorException) {
            // With an API key, codes 10 and 42 are reported as API keys being unsupported.
            if (form.usesApiKey && (error.code == 10 || error.code == 42)) {
              throw ApiKeyAuthException.ApiKeysUnsupportedException()
            }
            throw error
          }
      if (form.usesApiKey) {
        // With an API key the account name is looked up after the ping and stored as the username.
        val resolved = runCatching { app.createApi(config).fetchUsername() }.getOrNull()
        val username =
            resolved?.takeIf { it.isNotBlank() }
                ?: throw ApiKeyAuthException.KeyWithoutAccountException()
        // Only the username changes, so the later steps save and publish the resolved account
        // name.
        config = config.copy(username = username)
      }
      result
    }
    val error = outcome.exceptionOrNull()
    if (error != null) {
      // Elapsed time is measured from the start above; for example, a failure 1500 ms after start
      // is reported with 1500. The report uses the config returned by describeFailure.
      val failure = app.describeFailure(error, form.password, config, System.currentTimeMillis() - start)
      app.reportFailure(failure.message, form, failure.config, failure.elapsed)
      app.connectingState.value = false
      return
    }
    // A fresh API built from the final config is attached before the config is remembered,
    // published and persisted.
    app.attachApi(app.createApi(config))
    app.rememberConfig(config)
    app.refreshLibrary()
    app.serverConfigState.value = config
    app.persistServerConfig(config)
    app.publishConfig(config)
    app.healthMonitor.start()
    // A failed save does not fail the connection.
    runCatching { app.serverConfigStore.saveServerConfig(config) }
    app.onConnected(config)
    app.refreshAfterConnect()
    // The setting is written only when it is not already set.
    if (!app.settingsStore.state.value.setupWizardCompleted) {
      app.settingsStore.update { it.copy(setupWizardCompleted = true) }
    }
    app.connectingState.value = false
  }
}
