package nl.tornebex.healthsync.util;

import android.content.Context;

import com.huawei.hihealth.listener.ResultCallback;

import records.HealthRecord2;

@SuppressWarnings({"deprecation", "all"})
public final class HealthResultWrapper implements ResultCallback {
    public final Context context;
    public final HealthRecord2 callback;

    public HealthResultWrapper(Context context, HealthRecord2 callback) {
        this.context = context;
        this.callback = callback;
    }

    // Passes the stored context and callback, plus both arguments unchanged, to logHealthResult.
    @Override
    public final void onResult(int request, Object value) {
        HuaweiHealthHelper.logHealthResult(this.context, this.callback, request, value);
    }
}
