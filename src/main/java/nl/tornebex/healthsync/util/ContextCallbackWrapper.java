package nl.tornebex.healthsync.util;

import android.content.Context;

import com.huawei.hihealth.listener.ResultCallback;

import records.HealthRecord2;

@SuppressWarnings({"deprecation", "all"})
public final class ContextCallbackWrapper implements ResultCallback {
    public final Context context;
    public final HealthRecord2 callback;

    public ContextCallbackWrapper(Context context, HealthRecord2 callback) {
        this.context = context;
        this.callback = callback;
    }

    // Passes the stored context and callback, plus both arguments unchanged, to
    // HuaweiHealthHelper.onSubscribe.
    @Override
    public final void onResult(int id, Object value) {
        HuaweiHealthHelper.onSubscribe(this.context, this.callback, id, value);
    }
}
