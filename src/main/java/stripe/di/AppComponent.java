/*
 * Root dependency component, built from an Application, that exposes the view-model component
 * factory as an AnalyticsSource.
 */
package stripe.di;

import android.app.Application;

import gh.AnalyticsSource;

public interface AppComponent {

    AnalyticsSource getViewModelComponentFactory();

    interface AppComponentFactory {

        AppComponent create(Application application);
    }
}
