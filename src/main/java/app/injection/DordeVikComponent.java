/*
 * Declares the component for FinancialConnectionsSheetNativeActivity: one inject method for the
 * activity, a getter for the SessionRepository, and getters for per-feature subcomponent
 * factories, three of which return odd-named types. The nested Builder gathers the Application,
 * ApiClient configuration, parent ApplicationComponent, SessionArgs, x0_2 owner and o0_2 session
 * state, and build() then returns the component.
 */
package app.injection;

import android.app.Application;

import app.accounts.AccountsSubcomponent;
import app.accountupdate.AccountUpdateRequiredSubcomponent;
import app.authflow.ConsentSubcomponent;
import app.config.ApiClient;
import app.consentsheet.ConsentSheetSubcomponent;
import app.dordevik.AttachLinkConsumerSubcomponent;
import app.institutionpicker.InstitutionPickerSubcomponent;
import app.linkaccount.LinkAccountSubcomponent;
import app.linkstepup.LinkStepUpSubcomponent;
import app.manualentry.ManualEntrySubcomponent;
import app.merchantdata.MerchantDataSubcomponent;
import app.networkingverification.NetworkingSaveToLinkVerificationSubcomponent;
import app.repair.RepairSubcomponent;
import app.savetolink.SaveToLinkSubcomponent;
import app.session.SessionArgs;
import app.session.SessionRepository;
import app.sharepaymentdetails.SharePaymentDetailsSubcomponent;
import app.success.SuccessSubcomponent;
import app.successsheet.SuccessSheetSubcomponent;
import app.transfer.TransferSubcomponent;

import com.stripe.android.financialconnections.features.networkinglinksignup.d0_2;
import com.stripe.android.financialconnections.ui.FinancialConnectionsSheetNativeActivity;

public interface DordeVikComponent {

  /**
   * The only injection entry point here; every other member is a getter.
   */
  void inject(FinancialConnectionsSheetNativeActivity activity);

  /**
   * Returns the SessionRepository type, unlike SessionRepositoryFactory, whose get() yields a
   * FlowNavigator.
   */
  SessionRepository getSessionRepository();

  com.stripe.android.financialconnections.features.jallelor.b_2.c_2 getJalleLorSubcomponent();

  ConsentSubcomponent.Factory getConsentSubcomponent();

  AccountsSubcomponent.Factory getAccountsSubcomponent();

  LinkAccountSubcomponent.Factory getLinkAccountSubcomponent();

  ManualEntrySubcomponent.Factory getManualEntrySubcomponent();

  SaveToLinkSubcomponent.Factory getSaveToLinkSubcomponent();

  SuccessSubcomponent.Factory getSuccessSubcomponent();

  com.stripe.android.financialconnections.features.accountpicker.b_2.b_3 getAccountPickerSubcomponent();

  d0_2.c_2 getNetworkingLinkSignupSubcomponent();

  /**
   * Returns a FlowFactory rather than the Factory type that the other named subcomponents expose.
   */
  InstitutionPickerSubcomponent.FlowFactory getInstitutionPickerSubcomponent();

  RepairSubcomponent.Factory getRepairSubcomponent();

  LinkStepUpSubcomponent.Factory getLinkStepUpSubcomponent();

  AttachLinkConsumerSubcomponent.Factory getAttachLinkConsumerSubcomponent();

  MerchantDataSubcomponent.Factory getMerchantDataSubcomponent();

  ConsentSheetSubcomponent.Factory getConsentSheetSubcomponent();

  TransferSubcomponent.Factory getTransferSubcomponent();

  NetworkingSaveToLinkVerificationSubcomponent.Factory getNetworkingSaveToLinkVerificationSubcomponent();

  SharePaymentDetailsSubcomponent.Factory getSharePaymentDetailsSubcomponent();

  SuccessSheetSubcomponent.Factory getSuccessSheetSubcomponent();

  AccountUpdateRequiredSubcomponent.Factory getAccountUpdateRequiredSubcomponent();

  /**
   * Each setter returns the Builder, so calls can be chained before build(). This differs from
   * ApplicationComponent.Builder, whose single setter returns the component itself.
   */
  interface Builder {

    /**
     * Ends the chain; the setters below are the only inputs this Builder offers.
     */
    DordeVikComponent build();

    Builder setApplication(Application application);

    Builder setConfiguration(ApiClient configuration);

    /**
     * Takes the ApplicationComponent, the parent that exposes SessionApi and BrowserLauncher.
     */
    Builder setParentComponent(ApplicationComponent parentComponent);

    Builder setSessionArgs(SessionArgs sessionArgs);

    /**
     * The x0_2 owner passed here is the type SharedViewModelFactory resolves through its
     * ownerProvider.
     */
    Builder setViewModelStoreOwner(androidx.lifecycle.x0_2 viewModelStoreOwner);

    Builder setSessionState(com.stripe.android.financialconnections.model.o0_2 sessionState);
  }
}
