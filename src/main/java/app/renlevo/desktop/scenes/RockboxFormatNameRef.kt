/*
 * Stateless singleton passing a name string through rockboxFormatName, usable as a function value.
 */
package app.renlevo.desktop.scenes

/** Function reference to [rockboxFormatName]. */
object RockboxFormatNameRef : (String) -> String {
    fun format(name: String): String = rockboxFormatName(name)

    override fun invoke(name: String): String = format(name)
}
