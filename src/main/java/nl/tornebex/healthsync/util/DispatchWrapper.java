package nl.tornebex.healthsync.util;

import android.content.Context;

import com.huawei.hihealth.listener.ResultCallback;

@SuppressWarnings({"deprecation", "all"})
public final class DispatchWrapper implements ResultCallback {
    public final Context context;

    public DispatchWrapper(Context context) {
        this.context = context;
    }

    // Only the context is captured; request and value come from each call.
    @Override
    public final void onResult(int request, Object value) {
        HuaweiHealthHelper.dispatch(context, request, value);
    }
}
