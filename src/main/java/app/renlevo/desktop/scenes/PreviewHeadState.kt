package app.renlevo.desktop.scenes

/** Marks that a preview plays at the queue's head; the Up Next panel then shows its compact Save button. */
class PreviewHeadState
