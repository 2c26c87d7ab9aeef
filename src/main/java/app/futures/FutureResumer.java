/*
 * Runnable that passes the outcome of a Guava ListenableFuture to a cancellable Kotlin
 * continuation. run cancels the continuation if the future was cancelled, otherwise resumes it
 * with the future's value, or with a failure built from the unwrapped cause when the future
 * failed. If run before the future completes, getUninterruptibly blocks the calling thread until
 * it does.
 */
package app.futures;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Uninterruptibles;

import kotlin.Result;
import kotlin.ResultKt;

import kotlinx.coroutines.CancellableContinuation;

import java.util.concurrent.ExecutionException;

import kotlin.coroutines.Continuation;

@SuppressWarnings({"deprecation", "all"})
final class FutureResumer implements Runnable {
    private final ListenableFuture future;
    private final CancellableContinuation continuation;

    public FutureResumer(ListenableFuture future, CancellableContinuation continuation) {
        this.future = future;
        this.continuation = continuation;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Checked first because getting a cancelled future throws CancellationException, which the
        // catch below does not handle.
        if (this.future.isCancelled()) {
            this.continuation.cancel(null);
            return;
        }
        try {
            Continuation cont = this.continuation;
            Result.Companion kotlinx = Result.Companion;
            // Waits for the result while ignoring interrupts; a normal value resumes the
            // continuation successfully (a successful kotlin.Result is the bare value).
            cont.resumeWith(Uninterruptibles.getUninterruptibly(this.future));
        } catch (ExecutionException e) {
            Continuation cont2 = this.continuation;
            Result.Companion kotlinx2 = Result.Companion;
            // createFailure wraps the cause, so resumeWith makes the suspended caller throw it.
            cont2.resumeWith(ResultKt.createFailure(ListenableFuturesKt.unwrapCause(e)));
        }
    }
}
