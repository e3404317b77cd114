/*
 * Lets code write Radius for Dimens.Radius; both name one type.
 */
package app.renlevo.desktop

typealias Radius = Dimens.Radius
