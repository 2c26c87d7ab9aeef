package nl.tornebex.healthsync.util;

import androidx.annotation.NonNull;
import androidx.lifecycle.n0_2;

/**
 * SyncStatusHolder
 *  holder for current active sync status
 */
@SuppressWarnings({"deprecation"})
public final class SyncStatusHolder {
    public static final SyncStatusHolder INSTANCE = new SyncStatusHolder();

    // Static, so every caller shares one status whatever the instance; it starts PASSIVE and not
    // foreground.
    private static final n0_2<SyncStatusEnum> syncStatus = new n0_2(SyncStatusEnum.PASSIVE);
    private static final n0_2<FGSyncStatusEnum> foregroundStatus = new n0_2(FGSyncStatusEnum.IS_NOT_FOREGROUND);

    private SyncStatusHolder() {

    }

    public final void setActive() {
        syncStatus.l(SyncStatusEnum.ACTIVE);
    }

    public final void setPassive() {
        syncStatus.l(SyncStatusEnum.PASSIVE);
    }

    public final void setActiveHistorical() {
        syncStatus.l(SyncStatusEnum.ACTIVE_HISTORICAL);
    }

    public final void setForeground(boolean isForeground) {
        if (isForeground) {
            foregroundStatus.l(FGSyncStatusEnum.IS_FOREGROUND);
        } else {
            foregroundStatus.l(FGSyncStatusEnum.IS_NOT_FOREGROUND);
        }
    }

    // Returns the shared holder itself, not a copy.
    @NonNull
    public final n0_2<SyncStatusEnum> getSyncStatus() {
        return this.syncStatus;
    }

    // Returns false for ACTIVE_HISTORICAL too; in that state isActive and isPassive both return
    // false.
    public final boolean isActive() {
        SyncStatusEnum syncStatusEnum = syncStatus.f();
        return syncStatusEnum == SyncStatusEnum.ACTIVE;
    }

    public final boolean isForeground() {
        FGSyncStatusEnum syncStatusEnum = foregroundStatus.f();
        return syncStatusEnum == FGSyncStatusEnum.IS_FOREGROUND;
    }

    public final boolean isPassive() {
        SyncStatusEnum syncStatusEnum = syncStatus.f();
        return syncStatusEnum == SyncStatusEnum.PASSIVE;
    }
}
