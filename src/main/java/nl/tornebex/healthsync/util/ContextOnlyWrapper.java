package nl.tornebex.healthsync.util;

import android.content.Context;

import callbacks.Invoker;
import callbacks.InvokerDefaults;

@SuppressWarnings({"deprecation", "all"})
public final class ContextOnlyWrapper implements Invoker {
    public final Context context;

    public ContextOnlyWrapper(Context context) {
        this.context = context;
    }

    // Only the context is captured; request and value come from each call.
    @Override
    public final void invoke(int request, Object value) {
        HuaweiHealthHelper.logBssSaveResult(context, request, value);
    }
    // Routes through InvokerDefaults rather than logBssSaveResult.
    @Override
    public void invokeDefault(int request, Object value) {
        InvokerDefaults.invoke(this, request, value);
    }
}
