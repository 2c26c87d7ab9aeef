/*
 * Stand-in for the Samsung health data SDK (com.samsung.android.sdk.healthdata): the result of a store
 * operation. The stand-in does the work at once, so await returns without waiting.
 */
package com.samsung.android.sdk.healthdata;

public interface HealthResultHolder<T extends HealthResultHolder.BaseResult> {

    T await();

    /** The result goes to the listener at once: the stand-in has done the work already. */
    default void setResultListener(ResultListener<T> listener) {
        listener.onResult(await());
    }

    interface ResultListener<T extends BaseResult> {
        void onResult(T result);
    }

    class BaseResult {
        public static final int STATUS_SUCCESSFUL = 1;

        private final int status;
        private final int count;

        BaseResult(int status, int count) {
            this.status = status;
            this.count = count;
        }

        public int getStatus() {
            return status;
        }

        /** The number of records inserted, updated, deleted or read. */
        public int getCount() {
            return count;
        }
    }
}
