/*
 * Declares the bank-account collection graph. Its Factory takes the application, the shared view
 * state, the view-model store owner and the navigator, and the built component returns a b_2
 * instance from getViewModel.
 */
package app.di.bankaccount;

import android.app.Application;

import androidx.lifecycle.x0_2;

import com.stripe.android.payments.bankaccount.navigation.CollectBankAccountContract;
import com.stripe.android.payments.bankaccount.ui.b_2;

import state.SharedViewState;

public interface CollectBankAccountComponent {
    b_2 getViewModel();

    interface Factory {
        CollectBankAccountComponent create(Application application, SharedViewState args, x0_2 viewModelStoreOwner, CollectBankAccountContract.a_2 navigator);
    }
}
