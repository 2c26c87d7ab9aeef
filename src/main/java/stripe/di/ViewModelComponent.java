/*
 * Component for one view-model owner. Its factory takes a store owner, AuthViewModel arguments and
 * a form helper, and getViewModel supplies the AuthViewModel.
 */
package stripe.di;

import androidx.lifecycle.x0_2;

import com.stripe.android.uicore.elements.k_2;

import se.AuthViewModel;

public interface ViewModelComponent {

    AuthViewModel getViewModel();

    interface ViewModelComponentFactory {

        ViewModelComponent create(x0_2 viewModelStoreOwner, AuthViewModel.AuthViewModelArgs viewModelArgs, k_2.c_2 formHelper);
    }
}
