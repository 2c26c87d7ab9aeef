/*
 * Chooses a backend by Android SDK level. It returns ModernBackend when the level is 34 or higher,
 * or when the level could not be read; otherwise it returns the parent provider's backend.
 */
package app.compat;

import backend.Backend;

import platform.BackendProvider;

public class ApiLevelAwareProvider extends BackendProvider {
    private boolean isApiLevelAtLeast(int level) {
        Integer androidSdkInt = SdkVersionHolder.sdkInt;
        // A null level counts as passing, so a failed or missing reflective read also selects
        // ModernBackend.
        return androidSdkInt == null || androidSdkInt >= level;
    }

    @Override
    public Backend provideBackend() {
        if (isApiLevelAtLeast(34)) {
            return new modern.ModernBackend();
        }
        return super.provideBackend();
    }

    private static final class SdkVersionHolder {
        public static final SdkVersionHolder INSTANCE = new SdkVersionHolder();
        public static final Integer sdkInt;

        // Reads Build.VERSION.SDK_INT reflectively; stays null when unavailable or not positive.
        static {
            Integer num;
            try {
                Object obj = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                num = obj instanceof Integer ? (Integer) obj : null;
            } catch (Throwable ignored) {
                num = null;
            }
            // Zero or negative readings are turned into null as well, so they also select the
            // modern backend.
            sdkInt = (num == null || num.intValue() <= 0) ? null : num;
        }
    }
}
