/*
 * Entry point of the payment graph: a builder takes nine construction arguments, and the built
 * component exposes one AuthenticatorRegistry through paymentLauncher(). PaymentComponentFactory
 * supplies the implementation.
 */
package payments.injection;

import android.content.Context;

import authentication.AuthenticatorRegistry;

import com.stripe.android.networking.PaymentAnalyticsRequestFactory;

import events.EventTimeProvider;

import java.util.Set;

import logging.Logger2;

public interface PaymentComponent {
  AuthenticatorRegistry paymentLauncher();

  interface ComponentBuilder {
    PaymentComponent build(Context context,
        PaymentAnalyticsRequestFactory paymentAnalyticsRequestFactory,
        boolean isCardFundingFiltered,
        Logger2 errorReporter,
        Logger2 logger,
        EventTimeProvider eventTimeProvider,
        Set<String> set,
        boolean isAnalyticsEnabled,
        boolean isDeferredFlag);
  }
}
