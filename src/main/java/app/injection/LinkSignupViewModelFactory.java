/*
 * Supplies the a_2 value from SharedModule, built from a ConsumerRepository and two
 * AnalyticsSource inputs. The constructor only stores the three providers, and nothing is built
 * until get() runs.
 */
package app.injection;

import app.factory.ConsumerRepository;
import app.source.AnalyticsSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class LinkSignupViewModelFactory implements Factory {
  private final Provider repositoryProvider;

  private final Provider loggerProvider;

  private final Provider analyticsProvider;

  public LinkSignupViewModelFactory(Provider repositoryProvider,
      Provider loggerProvider, Provider analyticsProvider) {
    this.repositoryProvider = repositoryProvider;
    this.loggerProvider = loggerProvider;
    this.analyticsProvider = analyticsProvider;
  }

  public static LinkSignupViewModelFactory create(Provider repositoryProvider,
      Provider loggerProvider, Provider analyticsProvider) {
    return new LinkSignupViewModelFactory(repositoryProvider, loggerProvider, analyticsProvider);
  }

  /**
   * Both AnalyticsSource parameters share one type, so passing loggerProvider and
   * analyticsProvider in swapped order would still compile; SharedModule receives them in this
   * order.
   */
  public static com.stripe.android.financialconnections.features.networkinglinksignup.a_2 provideLinkSignupViewModel(
      ConsumerRepository repositoryProvider, AnalyticsSource loggerProvider, AnalyticsSource analyticsProvider) {
    return (com.stripe.android.financialconnections.features.networkinglinksignup.a_2) Preconditions.e(
        SharedModule.INSTANCE.provideLinkSignupViewModel(repositoryProvider, loggerProvider, analyticsProvider));
  }

  /**
   * Each call resolves repositoryProvider afresh, and the returned a_2 is not kept.
   */
  @Override
  public com.stripe.android.financialconnections.features.networkinglinksignup.a_2 get() {
    // The last two dependencies are handed over as providers, not resolved here.
    return provideLinkSignupViewModel((ConsumerRepository) repositoryProvider.get(), loggerProvider, analyticsProvider);
  }
}
