/*
 * Supplies an EventMapper from RepositoryModule, built from the m_2.c_2 value that
 * ClientIdentityFactory also produces; get() resolves that value on every call.
 */
package app.injection;

import app.requests.EventMapper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class EventMapperFactory implements Factory {
  private final Provider sourceProvider;

  public EventMapperFactory(Provider sourceProvider) {
    this.sourceProvider = sourceProvider;
  }

  public static EventMapperFactory create(Provider sourceProvider) {
    return new EventMapperFactory(sourceProvider);
  }

  /**
   * The parameter is the resolved m_2.c_2 value; CheckoutViewModelFactory and
   * SharedViewModelFactory both take the EventMapper type returned here.
   */
  public static EventMapper provideEventMapper(com.stripe.android.core.networking.m_2.c_2 sourceProvider) {
    return (EventMapper) Preconditions.e(RepositoryModule.INSTANCE.provideEventMapper(sourceProvider));
  }

  @Override
  public EventMapper get() {
    return provideEventMapper((com.stripe.android.core.networking.m_2.c_2) sourceProvider.get());
  }
}
