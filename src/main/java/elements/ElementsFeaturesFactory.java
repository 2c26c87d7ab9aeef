/*
 * Dagger factory that returns a new DefaultElementsFeaturesFactory on each get(), built around
 * whatever LinkAccountManager its provider supplies at that moment. The static create and
 * newInstance methods are the entry points that generated code calls.
 */
package elements;

import dagger.internal.Factory;
import dagger.internal.Provider;

import link.LinkAccountManager;

public final class ElementsFeaturesFactory implements Factory {
  private final Provider<LinkAccountManager> provider;

  public ElementsFeaturesFactory(final Provider<LinkAccountManager> provider) {
    this.provider = provider;
  }

  public static ElementsFeaturesFactory create(final Provider<LinkAccountManager> provider) {
    return new ElementsFeaturesFactory(provider);
  }

  public static DefaultElementsFeaturesFactory newInstance(final LinkAccountManager linkAccountManager) {
    return new DefaultElementsFeaturesFactory(linkAccountManager);
  }

  @Override
  public DefaultElementsFeaturesFactory get() {
    return newInstance(this.provider.get());
  }
}
