/*
 * Produces TransferHandler objects from an Account2, a Flow, a Session2 and an ApiClient. get()
 * asks the four providers in field order and passes the values to newInstance. The constructor,
 * create() and the TransferHandler constructor all share that parameter order.
 */
package app.factory;

import app.api.ApiClient;
import app.di.viewmodel.Account2;
import app.di.viewmodel.Flow;
import app.di.viewmodel.Session2;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TransferHandlerFactory implements Factory<TransferHandler> {
  private final Provider<Account2> accountProvider;

  private final Provider<Flow> flowProvider;

  private final Provider<Session2> sessionProvider;

  private final Provider<ApiClient> apiClientProvider;

  public TransferHandlerFactory(Provider<Account2> accountProvider, Provider<Flow> flowProvider,
      Provider<Session2> sessionProvider, Provider<ApiClient> apiClientProvider) {
    this.accountProvider = accountProvider;
    this.flowProvider = flowProvider;
    this.sessionProvider = sessionProvider;
    this.apiClientProvider = apiClientProvider;
  }

  @Override
  public TransferHandler get() {
    // Each call makes a new TransferHandler. The four provider calls run left to right, so if a
    // later provider fails, the values already obtained go unused.
    return newInstance(accountProvider.get(), flowProvider.get(), sessionProvider.get(), apiClientProvider.get());
  }

  public static TransferHandlerFactory create(Provider<Account2> accountProvider,
      Provider<Flow> flowProvider, Provider<Session2> sessionProvider,
      Provider<ApiClient> apiClientProvider) {
    return new TransferHandlerFactory(accountProvider, flowProvider, sessionProvider, apiClientProvider);
  }

  public static TransferHandler newInstance(Account2 account, Flow flow, Session2 session,
      ApiClient apiClient) {
    return new TransferHandler(account, flow, session, apiClient);
  }
}
