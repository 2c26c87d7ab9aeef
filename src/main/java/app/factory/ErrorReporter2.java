/*
 * Contract for reporting an error with its throwable, the pane, and whether that pane is
 * fullscreen.
 */
package app.factory;

import com.stripe.android.financialconnections.model.FinancialConnectionsSessionManifest;

public interface ErrorReporter2 {
  void reportError(String message, Throwable throwable, FinancialConnectionsSessionManifest.Pane pane, boolean isPaneFullscreen);
}
