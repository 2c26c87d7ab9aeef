/*
 * Declares four boolean feature flags and a factory that builds them from either a
 * LinkAccountManager or an ElementsSession.
 */
package elements;

import com.stripe.android.model.ElementsSession;

import link.LinkAccountManager;

public interface ElementsFeatures {

  boolean isLinkEnabled();

  boolean isGooglePayReady();

  boolean isSaveForFutureUse();

  boolean isDeferredIntent();

  interface Factory {

    ElementsFeatures create(LinkAccountManager linkAccountManager);

    ElementsFeatures create(ElementsSession elementsSession);
  }
}
