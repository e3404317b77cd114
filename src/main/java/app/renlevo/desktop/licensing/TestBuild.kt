/*
 * Reads an optional properties resource from the class path and, when it holds a non-blank
 * issuedTo value, exposes it as a TestBuild; instance computes this once, lazily.
 */
package app.renlevo.desktop.licensing

import java.io.InputStream
import java.util.Properties

data class TestBuild(val issuedTo: String) {
  companion object {
    val instance: TestBuild? by lazy { load() }

    /**
     * Callers can pass their own resource opener; the default reads from the class path, and the
     * stream is closed after loading.
     */
    fun load(openResource: (String) -> InputStream? = ::openResource): TestBuild? {
      val stream = runCatching { openResource(RESOURCE_PATH) }.getOrNull() ?: return null
      val properties =
        runCatching { Properties().also { props -> stream.use { props.load(it) } } }.getOrNull()
          ?: return null
      // The value is trimmed, and a missing or blank issuedTo yields null, just like a missing or
      // unreadable resource.
      return properties.getProperty("issuedTo").orEmpty().trim().takeIf { it.isNotEmpty() }?.let(::TestBuild)
    }

    private fun openResource(path: String): InputStream? = TestBuild::class.java.getResourceAsStream(path)

    private const val RESOURCE_PATH = "/renlevo-test-build.properties"
  }
}
