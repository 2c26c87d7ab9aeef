package nl.tornebex.healthsync.util

import android.content.Context
import android.content.SharedPreferences
import com.huawei.hihealth.listener.ResultCallback
import kotlin.jvm.internal.Ref

class ResultForwarder(
    val context: Context,
    val resultRef: Ref.ObjectRef<Any?>,
    val editor: SharedPreferences.Editor,
    val client: d7.b_2) : ResultCallback {
    /**
     * Passes every callback on to HuaweiHealthHelper.onResult together with the captured context,
     * resultRef, editor and client.
     */
    override fun onResult(i: Int, o: Any?) {
        HuaweiHealthHelper.onResult(context, resultRef, editor, client, i, o)
    }
}
