package nl.tornebex.healthsync.util;

import android.content.Context;

import callbacks.Invoker;
import callbacks.InvokerDefaults;

import records.HealthRecord2;

@SuppressWarnings({"deprecation", "all"})
public final class ContextCallbackWrapper implements Invoker {
    public final Context context;
    public final HealthRecord2 callback;

    public ContextCallbackWrapper(Context context, HealthRecord2 callback) {
        this.context = context;
        this.callback = callback;
    }

    // Passes the stored context and callback, plus both arguments unchanged, to
    // HuaweiHealthHelper.onSubscribe.
    @Override
    public final void invoke(int id, Object value) {
        HuaweiHealthHelper.onSubscribe(this.context, this.callback, id, value);
    }
    // Routes through InvokerDefaults rather than calling onSubscribe directly.
    @Override
    public void invokeDefault(int id, Object value) {
        InvokerDefaults.invoke(this, id, value);
    }
}
