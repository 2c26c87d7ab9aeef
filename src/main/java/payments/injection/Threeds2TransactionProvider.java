/*
 * Static provider that asks the given Threeds2Module for a ChallengeSubmitter built from the
 * application, the contract arguments and the logger. It throws NullPointerException if the module
 * returns null.
 */
package payments.injection;

import android.app.Application;

import com.stripe.android.payments.core.authentication.threeds2.Stripe3ds2TransactionContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import logging.Logger2;

import threeds.auth.ChallengeSubmitter;

public abstract class Threeds2TransactionProvider implements Factory {
  public static ChallengeSubmitter provideTransaction(
      Threeds2Module module, Application context, Stripe3ds2TransactionContract.a_2 args, Logger2 analyticsReporter) {
    return Preconditions.checkNotNullFromProvides(module.challengeSubmitter(context, args, analyticsReporter));
  }
}
