package nl.tornebex.healthsync.util;

import android.content.Context;

import callbacks.Invoker;
import callbacks.InvokerDefaults;

@SuppressWarnings({"deprecation", "all"})
public final class DispatchWrapper implements Invoker {
    public final Context context;

    public DispatchWrapper(Context context) {
        this.context = context;
    }

    // Only the context is captured; request and value come from each call.
    @Override
    public final void invoke(int request, Object value) {
        HuaweiHealthHelper.dispatch(context, request, value);
    }
    // Routes through InvokerDefaults rather than dispatch.
    @Override
    public void invokeDefault(int request, Object value) {
        InvokerDefaults.invoke(this, request, value);
    }
}
