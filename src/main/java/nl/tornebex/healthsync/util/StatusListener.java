package nl.tornebex.healthsync.util;

import androidx.annotation.NonNull;

/**
 * Listener for status updates
 */
public interface StatusListener {
    /**
     * onError receives a non-null error code; onSuccess carries no data.
     */
    void onSuccess();
    void onError(@NonNull String errorCode);
}
