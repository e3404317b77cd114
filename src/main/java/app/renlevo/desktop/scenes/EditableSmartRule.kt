/*
 * Holds a smart rule's field, operator and text value for editing, plus an id.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.IdGenerator
import app.renlevo.android.model.SmartRule

/**
 * Each construction without an id calls IdGenerator.nextId(), but copy() keeps the existing id;
 * equality includes id.
 */
data class EditableSmartRule(
    val field: SmartRule.Field,
    val op: SmartRule.Op,
    val value: String,
    val id: Long = IdGenerator.nextId()
)
