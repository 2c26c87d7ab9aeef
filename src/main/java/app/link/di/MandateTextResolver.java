/*
 * Chooses the mandate or terms text for a consumer payment detail and returns it as a
 * resource-backed NameResolver, or null when there is none. The subtype of the payment detail
 * picks the branch. The availability flag, the seller name and showMandate then decide which
 * string resource is used and which names fill its arguments.
 */
package app.link.di;

import com.stripe.android.model.ConsumerPaymentDetails;

import app.di.model.MandateTextFactory;
import app.di.model.NameResolver;
import app.ui.StringResources;
import runtime.UnreachableException;

public abstract class MandateTextResolver {

    public static final NameResolver resolveMandateText(ConsumerPaymentDetails.e_2 paymentDetails, boolean showMandate, String merchantName, String sellerName, boolean isDordeVikAvailable) {
        return buildMandateText(paymentDetails, showMandate, merchantName, sellerName, isDordeVikAvailable);
    }

    private static final NameResolver buildMandateText(ConsumerPaymentDetails.e_2 paymentDetails, boolean showMandate, String merchantName, String sellerName, boolean isDordeVikAvailable) {
        // For a_2 the merchant-and-seller text needs both the flag and a non-null seller; the
        // merchant name is passed twice, as first and third argument.
        if (paymentDetails instanceof ConsumerPaymentDetails.a_2) {
            if (isDordeVikAvailable && sellerName != null) {
                return MandateTextFactory.fromResource(StringResources.stripe_wallet_bank_account_terms_merchant_and_seller, new Object[]{merchantName, sellerName, merchantName}, null, 4, null);
            } else {
                return MandateTextFactory.fromResource(StringResources.stripe_wallet_bank_account_terms, new Object[0], null, 4, null);
            }
        } else if ((paymentDetails instanceof ConsumerPaymentDetails.Card) || (paymentDetails instanceof ConsumerPaymentDetails.d_2)) {
            // For Card or d_2 the flag outranks showMandate; for example, flag true with
            // showMandate false still yields the signup-toggle text, and both false yields null.
            if (isDordeVikAvailable) {
                return MandateTextFactory.fromResource(StringResources.stripe_paymentsheet_card_mandate_signup_toggle_off, new Object[]{merchantName}, null, 4, null);
            } else if (showMandate) {
                return MandateTextFactory.fromResource(StringResources.stripe_paymentsheet_card_mandate, new Object[]{merchantName}, null, 4, null);
            } else {
                return null;
            }
        } else {
            throw new UnreachableException();
        }
    }
}
