package nl.tornebex.healthsync.util;

import android.content.Context;

import com.huawei.hihealth.listener.ResultCallback;

@SuppressWarnings({"deprecation", "all"})
public final class SyncResultWrapper implements ResultCallback {
    public final Context context;

    public SyncResultWrapper(Context context) {
        this.context = context;
    }

    // Only the context is captured; request and value come from each call.
    @Override
    public final void onResult(int request, Object value) {
        HuaweiHealthHelper.logSyncResult(context, request, value);
    }
}
