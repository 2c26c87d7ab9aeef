/*
 * Exposes Kotlin's COROUTINE_SUSPENDED marker, the value a suspending function returns to show it
 * has suspended.
 */
package app.coroutines;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

@SuppressWarnings({"deprecation", "all"})
abstract class CoroutineIntrinsics2 {
    public static Object getCOROUTINE_SUSPENDED() {
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
