/*
 * Exception whose message is always the fixed text Mutation interrupted.
 */
package compose.overscroll;

public final class MutationInterruptedException extends z.BaseException {
    public MutationInterruptedException() {
        super("Mutation interrupted");
    }
}
