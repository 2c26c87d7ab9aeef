/*
 * Turns the bank-account navigator into the EventTimeProvider that the bank-account graph hands to
 * its repository and analytics factory, by delegating to BuildFlavor.INSTANCE and passing the
 * result through h_2.e.
 */
package app.di.bankaccount;

import com.stripe.android.payments.bankaccount.navigation.CollectBankAccountContract;

import providers.EventTimeProvider;

public abstract class BankAccountModule implements dagger.internal.e_2 {

    public static EventTimeProvider provideNavigator(CollectBankAccountContract.a_2 navigator) {
        return dagger.internal.h_2.e(BuildFlavor.INSTANCE.provideNavigator(navigator));
    }
}
