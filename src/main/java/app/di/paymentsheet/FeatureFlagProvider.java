/*
 * Exposes a boolean flag as a provider: a lazily created shared instance whose get() boxes the
 * current result of isEnabled().
 */
package app.di.paymentsheet;

public final class FeatureFlagProvider implements dagger.internal.e_2 {
    public static FeatureFlagProvider instance() {
        return FeatureFlagHolder.instance;
    }

    public static boolean isEnabled() {
        return v0_2.a.a();
    }

    @Override
    public Boolean get() {
        // Calls isEnabled() on every get(), so the value is read again each time rather than
        // stored.
        return isEnabled();
    }

    // Holds the shared instance, created on first access.
    private static abstract class FeatureFlagHolder {
        static final FeatureFlagProvider instance = new FeatureFlagProvider();
    }
}
