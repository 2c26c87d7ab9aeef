/*
 * Produces a LinkConfiguration from LinkConfigurationArgs by calling
 * LinkModule.provideLinkConfiguration and passing the module's result through Preconditions.e.
 */
package app.di.paymentsheet;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import linkconfig.LinkConfiguration;
import linkconfig.LinkConfigurationArgs;

public final class LinkConfigurationFactory implements Factory<LinkConfiguration> {
    private final LinkModule module;
    /**
     * The args come from a provider, so each get() reads them afresh instead of fixing them at
     * construction.
     */
    private final Provider<LinkConfigurationArgs> argsProvider;

    public LinkConfigurationFactory(LinkModule linkModule, Provider<LinkConfigurationArgs> argsProvider) {
        this.module = linkModule;
        this.argsProvider = argsProvider;
    }

    public static LinkConfigurationFactory create(LinkModule linkModule, Provider<LinkConfigurationArgs> argsProvider) {
        return new LinkConfigurationFactory(linkModule, argsProvider);
    }

    public static LinkConfiguration provideLinkConfiguration(LinkModule linkModule, LinkConfigurationArgs args) {
        return (LinkConfiguration) Preconditions.e(linkModule.provideLinkConfiguration(args));
    }

    @Override
    public LinkConfiguration get() {
        // No caching: every call resolves the args and invokes the module.
        return provideLinkConfiguration(this.module, this.argsProvider.get());
    }
}
