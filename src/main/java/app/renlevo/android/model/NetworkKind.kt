package app.renlevo.android.model

/** Whether the network is metered; the same enum as [MeteredState]. */
typealias NetworkKind = MeteredState
