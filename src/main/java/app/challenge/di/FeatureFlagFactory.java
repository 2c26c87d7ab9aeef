/*
 * Exposes ChallengeModule's enabled flag as a provider: create() returns one shared instance built
 * on first use through its holder class, and each get() reads the flag anew.
 */
package app.challenge.di;

import app.challenge.di.Factory;

public final class FeatureFlagFactory implements Factory {
    public FeatureFlagFactory() {
    }

    public static FeatureFlagFactory create() {
        return Holder.instance;
    }

    public static boolean isEnabled() {
        return ChallengeModule.Companion.provideEnabled();
    }

    @Override
    public Boolean get() {
        return isEnabled();
    }

    private abstract static class Holder {

        static final FeatureFlagFactory instance = new FeatureFlagFactory();
    }
}
