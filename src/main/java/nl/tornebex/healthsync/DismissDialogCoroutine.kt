/*
 * When the collected value is true and a pending dialog exists, dismisses that dialog and clears
 * both the pending and current dialog references; otherwise it does nothing.
 */
package nl.tornebex.healthsync

import nl.tornebex.healthsync.util.Utilities

internal suspend fun invokeWithValue(activity: MainActivity, collectedValue: Boolean) {
    // remove the old dialog if it still exists
    Utilities.logDebug(activity, "withi lic present collect: $collectedValue")
    if (collectedValue && activity.getPendingDialog() != null) {
        activity.getPendingDialog()?.dismiss()
        activity.setCurrentDialog(null)
        activity.setPendingDialog(null)
    }
}
