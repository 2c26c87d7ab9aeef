/*
 * Turns a paymentsheet b_2 value into an UpdatePaymentMethodInteractor; ManageCoordinatorFactory
 * hands implementations to e_2.
 */
package app.manage;

import com.stripe.android.paymentsheet.b_2;
import com.stripe.android.paymentsheet.ui.UpdatePaymentMethodInteractor;

public interface UpdateInteractorFactory {
  UpdatePaymentMethodInteractor createUpdateInteractor(b_2 paymentSheetState);
}
