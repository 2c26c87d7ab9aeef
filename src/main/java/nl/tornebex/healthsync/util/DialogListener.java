/*
 * Callback for code that needs a Dialog once it has been shown.
 */
package nl.tornebex.healthsync.util;

import android.app.Dialog;

import androidx.annotation.NonNull;

public interface DialogListener {
    void onDialogShown(@NonNull Dialog dialog);
}
