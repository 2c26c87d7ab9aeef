/*
 * Callback pair for a view click and for a checked-state toggle.
 */
package nl.tornebex.healthsync.util;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewActionListener {
    void onClick(@NonNull View view);
    void onToggle(boolean isChecked);
}
