/*
 * Builds LinkSubcomponent instances from per-call LinkLauncherArgs, an account manager and an e_2
 * value, the last two drawn from injected providers. The providers are read again on every
 * createSubcomponent call, so whether those two values are reused depends on how the providers
 * were built.
 */
package app.link.di;

import app.link.launcher.LinkLauncherArgs;
import app.link.account.LinkAccountManager;

public final class LinkSubcomponentFactory {
    private final dagger.internal.Provider accountManagerProvider;

    private final dagger.internal.Provider linkConfigurationProvider;

    public LinkSubcomponentFactory(dagger.internal.Provider accountManagerProvider, dagger.internal.Provider linkConfigurationProvider) {
        this.accountManagerProvider = accountManagerProvider;
        this.linkConfigurationProvider = linkConfigurationProvider;
    }

    public static LinkSubcomponentFactory create(dagger.internal.Provider accountManagerProvider, dagger.internal.Provider linkConfigurationProvider) {
        return new LinkSubcomponentFactory(accountManagerProvider, linkConfigurationProvider);
    }

    public static LinkSubcomponent newInstance(LinkLauncherArgs args, LinkAccountManager accountManager, com.stripe.android.link.e_2 linkConfiguration) {
        return new LinkSubcomponent(args, accountManager, linkConfiguration);
    }

    /**
     * Provider values are fetched in constructor order after the args; a provider returning the
     * wrong type fails at its cast with ClassCastException.
     */
    public LinkSubcomponent createSubcomponent(LinkLauncherArgs args) {
        return newInstance(args, (LinkAccountManager) accountManagerProvider.get(), (com.stripe.android.link.e_2) linkConfigurationProvider.get());
    }
}
