package nl.tornebex.healthsync.util;

import android.content.Context;

import callbacks.Invoker;
import callbacks.InvokerDefaults;

import java.util.List;

@SuppressWarnings({"deprecation", "all"})
public final class ListSyncWrapper implements Invoker {
    public final Context context;
    public final List items;

    public ListSyncWrapper(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    // Forwards the stored context, the list given at construction and both arguments to
    // syncWithList.
    @Override
    public final void invoke(int request, Object value) {
        HuaweiHealthHelper.syncWithList(this.context, this.items, request, value);
    }
    // Routes through InvokerDefaults rather than syncWithList.
    @Override
    public void invokeDefault(int request, Object value) {
        InvokerDefaults.invoke(this, request, value);
    }
}
