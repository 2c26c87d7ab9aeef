/*
 * Declares a component built by its nested Builder from a Context and
 * AddressElementActivityContract.a_2 args. It exposes one getHelper accessor.
 */
package app.di.paymentsheet;

import android.content.Context;

import com.stripe.android.paymentsheet.addresselement.AddressElementActivityContract;

public interface AddressElementSubcomponent {

    interface Builder {
        AddressElementSubcomponent build(Context context, AddressElementActivityContract.a_2 args);
    }

    com.stripe.android.paymentsheet.addresselement.h_2 getHelper();
}
