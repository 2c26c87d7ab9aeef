/*
 * Declares a component built from an Application, an androidx.lifecycle.x0_2 value and
 * PaymentOptionContract.a_2 args. It exposes one getFlowController accessor.
 */
package app.di.paymentsheet;

import android.app.Application;

import androidx.lifecycle.x0_2;

import com.stripe.android.paymentsheet.PaymentOptionContract;

public interface PaymentOptionSubcomponent {

    interface Builder {
        PaymentOptionSubcomponent build(Application application, x0_2 handle, PaymentOptionContract.a_2 args);
    }

    com.stripe.android.paymentsheet.l_2 getFlowController();
}
