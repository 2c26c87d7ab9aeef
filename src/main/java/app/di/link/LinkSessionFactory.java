/*
 * Produces a new LinkSession on each get() call, wrapping whatever AccountSession the single
 * stored provider returns at that moment.
 */
package app.di.link;

import account.AccountSession;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LinkSessionFactory implements Factory<LinkSession> {
    private final Provider<AccountSession> provider;

    public LinkSessionFactory(Provider<AccountSession> provider) {
        this.provider = provider;
    }

    public static LinkSessionFactory create(Provider<AccountSession> provider) {
        return new LinkSessionFactory(provider);
    }

    public static LinkSession newInstance(AccountSession accountSession) {
        return new LinkSession(accountSession);
    }

    @Override
    public LinkSession get() {
        // The AccountSession is fetched anew on each call rather than captured at construction.
        return newInstance(this.provider.get());
    }
}
