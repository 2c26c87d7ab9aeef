/*
 * Dagger factory that turns the context from its provider into a Reporter through the
 * eventReporter method on AuthenticatorModule's companion, repeating that call on each get().
 */
package payments.injection;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import reporting.Reporter;

public final class ContextBoundFactory implements Factory {
  private final Provider<Context> provider;

  public ContextBoundFactory(Provider<Context> provider) {
    this.provider = provider;
  }

  public static ContextBoundFactory create(Provider<Context> provider) {
    return new ContextBoundFactory(provider);
  }

  public static Reporter newInstance(Context context) {
    // Throws NullPointerException if the module returns null.
    return Preconditions.checkNotNullFromProvides(AuthenticatorModule.Companion.eventReporter(context));
  }

  @Override
  public Reporter get() {
    return newInstance(this.provider.get());
  }
}
