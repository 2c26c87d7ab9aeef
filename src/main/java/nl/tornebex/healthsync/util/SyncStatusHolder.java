/*
 * Single shared holder of two LiveData values: the sync status, starting PASSIVE, and the
 * foreground flag, starting IS_NOT_FOREGROUND. Both are static, so every caller sees the same
 * state through INSTANCE. The setters use postValue, so they work from any thread, but the value
 * reaches the main thread later, and the is checks, which read getValue, can still see the old
 * value right after a setter call.
 */
package nl.tornebex.healthsync.util;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

/**
 * SyncStatusHolder
 *  holder for current active sync status
 */
@SuppressWarnings({"deprecation"})
public final class SyncStatusHolder {
    public static final SyncStatusHolder INSTANCE = new SyncStatusHolder();

    private static final MutableLiveData<SyncStatusEnum> syncStatus = new MutableLiveData<>(SyncStatusEnum.PASSIVE);
    private static final MutableLiveData<FGSyncStatusEnum> foregroundStatus = new MutableLiveData<>(FGSyncStatusEnum.IS_NOT_FOREGROUND);

    private SyncStatusHolder() {

    }

    public final void setActive() {
        syncStatus.postValue(SyncStatusEnum.ACTIVE);
    }

    public final void setPassive() {
        syncStatus.postValue(SyncStatusEnum.PASSIVE);
    }

    public final void setActiveHistorical() {
        syncStatus.postValue(SyncStatusEnum.ACTIVE_HISTORICAL);
    }

    public final void setForeground(boolean isForeground) {
        if (isForeground) {
            foregroundStatus.postValue(FGSyncStatusEnum.IS_FOREGROUND);
        } else {
            foregroundStatus.postValue(FGSyncStatusEnum.IS_NOT_FOREGROUND);
        }
    }

    @NonNull
    public final MutableLiveData<SyncStatusEnum> getSyncStatus() {
        // Returns the mutable LiveData itself, so callers can both observe it and set it directly.
        return this.syncStatus;
    }

    // ACTIVE_HISTORICAL counts as neither active nor passive in these checks.
    public final boolean isActive() {
        SyncStatusEnum syncStatusEnum = syncStatus.getValue();
        return syncStatusEnum == SyncStatusEnum.ACTIVE;
    }

    public final boolean isForeground() {
        FGSyncStatusEnum syncStatusEnum = foregroundStatus.getValue();
        return syncStatusEnum == FGSyncStatusEnum.IS_FOREGROUND;
    }

    public final boolean isPassive() {
        SyncStatusEnum syncStatusEnum = syncStatus.getValue();
        return syncStatusEnum == SyncStatusEnum.PASSIVE;
    }
}
