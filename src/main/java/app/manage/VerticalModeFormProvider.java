/*
 * Supplies an f_2 form on request; ManageCoordinatorFactory hands implementations to e_2.
 */
package app.manage;

import com.stripe.android.paymentsheet.verticalmode.f_2;

public interface VerticalModeFormProvider {
  f_2 getVerticalModeForm();
}
