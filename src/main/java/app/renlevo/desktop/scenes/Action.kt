/*
 * Sealed set of actions, each wrapping exactly one value: an auto-mix seed source, a navigation
 * destination or a palette action to run.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.SimilarSourceMode
import app.renlevo.desktop.NavDestination

public sealed interface Action {
    /**
     * Value classes let each action hold its single property without a separate wrapper object
     * where the type is known statically.
     */
    @JvmInline
    public value class SetAutoMixSeed(
        public val source: SimilarSourceMode,
    ) : Action

    @JvmInline
    public value class Go(
        public val destination: NavDestination,
    ) : Action

    @JvmInline
    public value class Run(
        public val action: PaletteAction,
    ) : Action
}
