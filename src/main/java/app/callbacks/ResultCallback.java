/*
 * Callback that receives an EventTimeProvider result. DEFAULT points at a NoOpCallback singleton,
 * whose constructor is private.
 */
package app.callbacks;

import functions.EventTimeProvider;

public interface ResultCallback {
    NoOpCallback DEFAULT = NoOpCallback.INSTANCE;

    void onResult(EventTimeProvider event);

    final class NoOpCallback {
        static final NoOpCallback INSTANCE = new NoOpCallback();

        private NoOpCallback() {
        }
    }
}
