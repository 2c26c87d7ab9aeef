/*
 * Suspends a coroutine until a Guava ListenableFuture completes, then returns its value or
 * rethrows the cause of its failure. A future that is already done is read directly without
 * suspending. Otherwise a listener on the direct executor resumes the continuation, and cancelling
 * the coroutine cancels the future without interrupting it.
 */
package app.futures

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.Uninterruptibles
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.suspendCancellableCoroutine

internal fun ExecutionException.unwrapCause(): Throwable = cause!!

suspend fun <T: Any> ListenableFuture<T>.await(): T {
  try {
    if (isDone) {
      return Uninterruptibles.getUninterruptibly(this)
    }
  } catch (e: ExecutionException) {
    throw e.unwrapCause()
  }

  return suspendCancellableCoroutine { continuation ->
    addListener(FutureResumer(this, continuation), MoreExecutors.directExecutor())
    continuation.invokeOnCancellation {
      cancel(false)
    }
  }
}
