/*
 * Dagger factory for LinkAccount. It holds providers for a com.stripe.android.link.g_2, an
 * AccountRepository and an AccountContext, and each get() resolves all three and builds a new
 * LinkAccount through the static newInstance.
 */
package app.di.link;

import account.AccountContext;
import account.AccountRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LinkAccountFactory implements Factory<LinkAccount> {
    private final Provider<com.stripe.android.link.g_2> linkComponentProvider;
    private final Provider<AccountRepository> accountProvider;
    private final Provider<AccountContext> contextProvider;

    public LinkAccountFactory(Provider<com.stripe.android.link.g_2> linkComponentProvider,
                              Provider<AccountRepository> accountProvider,
                              Provider<AccountContext> contextProvider) {
        this.linkComponentProvider = linkComponentProvider;
        this.accountProvider = accountProvider;
        this.contextProvider = contextProvider;
    }

    public static LinkAccountFactory create(Provider<com.stripe.android.link.g_2> linkComponentProvider,
                                            Provider<AccountRepository> accountProvider,
                                            Provider<AccountContext> contextProvider) {
        return new LinkAccountFactory(linkComponentProvider, accountProvider, contextProvider);
    }

    /**
     * Plain constructor call, kept static so callers holding resolved values can build a
     * LinkAccount without providers. The arguments go through in the order given.
     */
    public static LinkAccount newInstance(com.stripe.android.link.g_2 linkComponent, AccountRepository account, AccountContext context) {
        return new LinkAccount(linkComponent, account, context);
    }

    @Override
    public LinkAccount get() {
        // On every call the providers are queried in the order link component, repository,
        // context, and no instance is cached here.
        return newInstance(this.linkComponentProvider.get(), this.accountProvider.get(), this.contextProvider.get());
    }
}
