/*
 * Child component for one 3DS2 transaction: its factory takes the contract arguments, a lifecycle
 * owner and the application, and the component yields a d_2 handler.
 */
package payments.injection;

import android.app.Application;

import androidx.lifecycle.x0_2;

import com.stripe.android.payments.core.authentication.threeds2.Stripe3ds2TransactionContract;

public interface Threeds2Component {
  com.stripe.android.payments.core.authentication.threeds2.d_2 transactionHandler();

  interface Factory {
    Threeds2Component create(
        Stripe3ds2TransactionContract.a_2 args,
        x0_2 lifecycleOwner,
        Application application);
  }
}
