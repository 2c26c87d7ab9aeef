package app.futures;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Uninterruptibles;

import runtime.Result;
import runtime.ResultUtils;

import continuations.FutureContinuation;

import java.util.concurrent.ExecutionException;

import kotlin.coroutines.Continuation;

@SuppressWarnings({"deprecation", "all"})
final class FutureResumer implements Runnable {
    private final ListenableFuture future;
    private final FutureContinuation continuation;

    public FutureResumer(ListenableFuture future, FutureContinuation continuation) {
        this.future = future;
        this.continuation = continuation;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Checked first because getUninterruptibly throws CancellationException for a cancelled
        // future, and the catch below handles only ExecutionException.
        if (this.future.isCancelled()) {
            FutureContinuation.Defaults.cancel$default(this.continuation, null, 1, null);
            return;
        }
        try {
            Continuation cont = this.continuation;
            Result.Companion kotlinx = Result.Companion;
            // Waits for the result while ignoring interrupts; a normal value resumes the
            // continuation successfully.
            cont.resumeWith(Result.of(Uninterruptibles.getUninterruptibly(this.future)));
        } catch (ExecutionException e) {
            Continuation cont2 = this.continuation;
            Result.Companion kotlinx2 = Result.Companion;
            // The cause is unwrapped so the continuation fails with the original exception.
            cont2.resumeWith(Result.of(ResultUtils.createFailure(ListenableFuturesKt.unwrapCause(e))));
        }
    }
}
