/*
 * Stand-in for the Huawei health kit (com.huawei.hihealthkit.data.store): the callback that a health kit
 * call answers with a result code and its data.
 */
package com.huawei.hihealthkit.data.store;

public interface ResultCallback {
    void onResult(int resultCode, Object data);
}
