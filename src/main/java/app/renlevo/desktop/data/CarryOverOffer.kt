package app.renlevo.desktop.data

import app.renlevo.android.model.ServerCandidateFinder

/**
 * An offer to carry a [candidate] over to [newKey].
 */
data class CarryOverOffer(
    val candidate: ServerCandidateFinder.Candidate,
    val newKey: String,
)
