package nl.tornebex.healthsync.util;

import android.content.Context;

import callbacks.Invoker;
import callbacks.InvokerDefaults;

import records.HealthRecord2;

@SuppressWarnings({"deprecation", "all"})
public final class HealthResultWrapper implements Invoker {
    public final Context context;
    public final HealthRecord2 callback;

    public HealthResultWrapper(Context context, HealthRecord2 callback) {
        this.context = context;
        this.callback = callback;
    }

    // Passes the stored context and callback, plus both arguments unchanged, to logHealthResult.
    @Override
    public final void invoke(int request, Object value) {
        HuaweiHealthHelper.logHealthResult(this.context, this.callback, request, value);
    }

    // Routes through InvokerDefaults rather than calling logHealthResult directly.
    @Override
    public void invokeDefault(int request, Object value) {
        InvokerDefaults.invoke(this, request, value);
    }
}
