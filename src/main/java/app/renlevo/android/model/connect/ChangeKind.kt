/*
 * Grades how much a connect state changed: nothing, some fields, or everything.
 */
package app.renlevo.android.model.connect

enum class ChangeKind { NONE, DELTA, FULL }
