/*
 * Shared single executor that runs each command synchronously on the calling thread, finishing
 * before execute returns.
 */
package util.concurrent;

import java.util.concurrent.Executor;

final class DirectExecutor implements Executor {
    public static final DirectExecutor INSTANCE = new DirectExecutor();

    @Override
    public void execute(Runnable command) {
        command.run();
    }

    private DirectExecutor() {
    }
}
