/*
 * CancellationException subclass carrying the fixed message "Mutation interrupted".
 */
package app.animation;

import java.util.concurrent.CancellationException;

public final class MutationInterruptedException extends CancellationException {
    public MutationInterruptedException() {
        super("Mutation interrupted");
    }
}
