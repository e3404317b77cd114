/*
 * Declares an empty internal singleton with no members, visible only within its module.
 */
package app.renlevo.desktop.scenes

internal object UtilityHolder
