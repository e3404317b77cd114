/*
 * Defines four fill states; only Filled carries a source string.
 */
package app.renlevo.android.model

sealed interface FillState {
  data object Empty : FillState

  data class Filled(val source: String) : FillState

  data object Abandoned : FillState

  data object Failed : FillState
}
