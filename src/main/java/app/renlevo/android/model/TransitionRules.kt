package app.renlevo.android.model

/** True when [toId] differs from [fromId], the move isn't blocked and both tracks are playable. */
fun isValidTransition(
    rules: PlaylistRules, fromId: String, toId: String?, isBlocked: Boolean,
    hasStartIncompatibility: Boolean, hasDestIncompatibility: Boolean,
): Boolean {
    // A null, blocked or same-track move is rejected before any playability check.
    if (toId == null || isBlocked || toId == fromId) return false
    // Both ids are checked with the same two incompatibility flags.
    return rules.isPlayableTrack(toId, hasStartIncompatibility, hasDestIncompatibility) &&
        rules.isPlayableTrack(fromId, hasStartIncompatibility, hasDestIncompatibility)
}
