/*
 * Supplies InstitutionLoader instances whose only constructor argument is a ConsumerApi, taken
 * from the stored provider on each get().
 */
package app.factory;

import app.di.viewmodel.ConsumerApi;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class InstitutionLoaderFactory implements Factory<InstitutionLoader> {
  private final Provider<ConsumerApi> transactionProvider;

  public InstitutionLoaderFactory(Provider<ConsumerApi> transactionProvider) {
    this.transactionProvider = transactionProvider;
  }

  @Override
  public InstitutionLoader get() {
    // The provider is queried here and not in the constructor, so the factory can exist before any
    // ConsumerApi has been produced.
    return newInstance(transactionProvider.get());
  }

  public static InstitutionLoaderFactory create(Provider<ConsumerApi> transactionProvider) {
    return new InstitutionLoaderFactory(transactionProvider);
  }

  public static InstitutionLoader newInstance(ConsumerApi transaction) {
    return new InstitutionLoader(transaction);
  }
}
