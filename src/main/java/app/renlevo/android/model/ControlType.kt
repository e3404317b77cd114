/*
 * Five fixed control kinds, with NONE as one explicit value among them.
 */
package app.renlevo.android.model

enum class ControlType {
    NONE, TEXT_ENTRY, VERTICAL_LIST, OUTLINE_OR_GRID, ADJUSTABLE_CONTROL
}
