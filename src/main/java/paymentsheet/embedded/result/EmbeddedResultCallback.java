/*
 * Receives an EmbeddedResult and a PaymentSheet.b_2 value together in one onResult call.
 */
package paymentsheet.embedded.result;

import com.stripe.android.paymentsheet.PaymentSheet;

public interface EmbeddedResultCallback {
  void onResult(EmbeddedResult embeddedResult, PaymentSheet.b_2 paymentSheetResult);
}
