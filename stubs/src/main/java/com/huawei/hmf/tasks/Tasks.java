/*
 * Stand-in for Huawei's task API (com.huawei.hmf.tasks): complete tasks.
 */
package com.huawei.hmf.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <T> Task<T> fromResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> fromException(Exception e) {
        return new Task<>(null, e);
    }
}
