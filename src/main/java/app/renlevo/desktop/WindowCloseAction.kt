/*
 * What closing a window does: hide it or minimize it.
 */
package app.renlevo.desktop

enum class WindowCloseAction { HIDE, MINIMIZE }
