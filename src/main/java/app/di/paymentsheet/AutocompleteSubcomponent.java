package app.di.paymentsheet;

import android.app.Application;

import com.stripe.android.paymentsheet.addresselement.AutocompleteContract;

public interface AutocompleteSubcomponent {

    interface Builder {
        /**
         * The Application and args are bound when the subcomponent is built.
         */
        AutocompleteSubcomponent build(Application application, AutocompleteContract.a_2 args);
    }

    com.stripe.android.paymentsheet.addresselement.s_2 getHelper();
}
