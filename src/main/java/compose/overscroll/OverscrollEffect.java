/*
 * Declares an overscroll effect: a suspending fling hook that takes a callback, a scroll hook that
 * takes a delta, a source int and a callback, a node getter and an in-progress flag.
 */
package compose.overscroll;

import androidx.compose.ui.node.k_2;

import kotlin.coroutines.Continuation;

import wh.Function1;
import wh.Function2;

public interface OverscrollEffect {
    Object applyToFling(long j, Function2 function2, Continuation continuation);

    long applyToScroll(long j, int i, Function1 function1);

    k_2 getNode();

    boolean isInProgress();
}
