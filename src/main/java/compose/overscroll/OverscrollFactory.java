/*
 * Single-method factory that supplies an OverscrollEffect through createEffect.
 */
package compose.overscroll;

public interface OverscrollFactory {
    OverscrollEffect createEffect();
}
