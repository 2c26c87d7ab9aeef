/*
 * Exposes SessionApi and BrowserLauncher, and DordeVikComponent.Builder receives an instance of it
 * through setParentComponent.
 */
package app.injection;

import android.app.Application;

import app.browser.BrowserLauncher;
import app.factory.SessionApi;

public interface ApplicationComponent {
  SessionApi getSessionApi();
  BrowserLauncher getBrowserLauncher();

  interface Builder {
    ApplicationComponent setApplication(Application application);
  }
}
