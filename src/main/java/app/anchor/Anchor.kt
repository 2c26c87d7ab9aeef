/*
 * Sealed set of anchor kinds, each reporting whether it is inclusive; Start always is.
 */
package app.anchor

sealed interface Anchor {
  val inclusive: Boolean

  data object Start : Anchor {
    override val inclusive = true
  }

  data class Route(override val inclusive: Boolean, val route: String) : Anchor

  data class Current(override val inclusive: Boolean) : Anchor
}
