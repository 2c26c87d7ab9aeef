package nl.tornebex.healthsync.util;

import android.content.Context;

import com.huawei.hihealth.listener.ResultCallback;

import java.util.List;

@SuppressWarnings({"deprecation", "all"})
public final class ListSyncWrapper implements ResultCallback {
    public final Context context;
    public final List items;

    public ListSyncWrapper(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    // Forwards the stored context, the list given at construction and both arguments to
    // syncWithList.
    @Override
    public final void onResult(int request, Object value) {
        HuaweiHealthHelper.syncWithList(this.context, this.items, request, value);
    }
}
