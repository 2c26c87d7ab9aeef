package app.animation;

import interrupt.InterruptException;

public final class MutationInterruptedException extends InterruptException {
    public MutationInterruptedException() {
        // Uses a fixed message and carries no cause or extra data.
        super("Mutation interrupted");
    }
}
