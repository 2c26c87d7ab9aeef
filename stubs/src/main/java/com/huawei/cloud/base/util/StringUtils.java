/* Stand-in for the Huawei Drive SDK (com.huawei.cloud.base.util): string checks. */
package com.huawei.cloud.base.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
