/*
 * Creates BankPicker objects from a ConsumerApi and an ApiClient, each fetched from its provider
 * when get() runs and handed to the static newInstance.
 */
package app.factory;

import app.api.ApiClient;
import app.di.viewmodel.ConsumerApi;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class BankPickerFactory implements Factory<BankPicker> {
  /**
   * Supplies the ConsumerApi that becomes the first BankPicker constructor argument, so it must
   * also come first in create() and in the constructor.
   */
  private final Provider<ConsumerApi> transactionProvider;

  private final Provider<ApiClient> apiClientProvider;

  public BankPickerFactory(Provider<ConsumerApi> transactionProvider,
      Provider<ApiClient> apiClientProvider) {
    this.transactionProvider = transactionProvider;
    this.apiClientProvider = apiClientProvider;
  }

  @Override
  public BankPicker get() {
    return newInstance(transactionProvider.get(), apiClientProvider.get());
  }

  public static BankPickerFactory create(Provider<ConsumerApi> transactionProvider,
      Provider<ApiClient> apiClientProvider) {
    return new BankPickerFactory(transactionProvider, apiClientProvider);
  }

  public static BankPicker newInstance(ConsumerApi transaction, ApiClient apiClient) {
    return new BankPicker(transaction, apiClient);
  }
}
