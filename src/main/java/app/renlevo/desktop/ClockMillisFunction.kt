/*
 * Supplies the current wall-clock time in milliseconds as a plain function value.
 */
package app.renlevo.desktop

internal object ClockMillisFunction : () -> Long {
    override operator fun invoke(): Long = System.currentTimeMillis()
}
