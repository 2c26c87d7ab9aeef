/*
 * Supplies ResultProcessor instances built from a single Account2 dependency, which is taken from
 * its provider each time get() runs.
 */
package app.factory;

import app.di.viewmodel.Account2;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ResultProcessorFactory implements Factory<ResultProcessor> {
  private final Provider<Account2> accountProvider;

  public ResultProcessorFactory(Provider<Account2> accountProvider) {
    this.accountProvider = accountProvider;
  }

  @Override
  public ResultProcessor get() {
    return newInstance(accountProvider.get());
  }

  public static ResultProcessorFactory create(Provider<Account2> accountProvider) {
    return new ResultProcessorFactory(accountProvider);
  }

  public static ResultProcessor newInstance(Account2 account) {
    // Does nothing but construct, so direct callers and get() receive equivalent objects for the
    // same Account2.
    return new ResultProcessor(account);
  }
}
