/*
 * Reports whether at least one of three boolean flags is set.
 */
package app.renlevo.desktop

internal class AnyFlagLambda {
    suspend fun anyTrue(first: Boolean, second: Boolean, third: Boolean): Boolean = first || second || third
}
