/*
 * Wires the app-level and view-model-level dependency graphs by hand. factory() returns a factory
 * whose create builds an AppComponentImpl around a new AppModule and the given Application. That
 * component's initialize chains an instance provider for the application into
 * ApplicationContextFactory and then into ContextServiceFactory. A view-model factory provider,
 * bound to the component, produces ViewModelComponentFactoryImpl instances. Each of those creates
 * a ViewModelComponentImpl holding the store owner, arguments and form helper, and every
 * getViewModel call builds a new AuthViewModel from those values, the application and the network
 * service provider.
 */
package stripe.di;

import android.app.Application;

import androidx.lifecycle.x0_2;

import com.stripe.android.uicore.elements.k_2;

import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import gh.AnalyticsSource;

import se.AuthViewModel;

public abstract class DaggerAppComponent {

    public static AppComponent.AppComponentFactory factory() {
        return new AppComponentFactoryImpl();
    }

    private static final class AppComponentFactoryImpl implements AppComponent.AppComponentFactory {
        @Override
        public AppComponent create(Application application) {
            Preconditions.b(application);
            return new AppComponentImpl(new AppModule(), application);
        }
    }

    private static final class AppComponentImpl implements AppComponent {
        /**
         * Refers to this same instance; the view-model factory provider reaches it through
         * getSelf.
         */
        private final AppComponentImpl self = this;
        private Provider applicationProvider;
        private Provider contextProvider;
        private Provider networkServiceProvider;
        private Provider viewModelComponentFactoryProvider;
        private final Application application;

        /**
         * Static accessors let the nested view-model classes read this component's private fields.
         */
        static Application getApplication(AppComponentImpl appComponentImpl) {
            return appComponentImpl.application;
        }

        static Provider getNetworkServiceProvider(AppComponentImpl appComponentImpl) {
            return appComponentImpl.networkServiceProvider;
        }

        static AppComponentImpl getSelf(AppComponentImpl appComponentImpl) {
            return appComponentImpl.self;
        }

        private void initialize(AppModule appModule, Application application) {
            // Its get only captures this component, so it does not depend on the providers
            // assigned below it.
            this.viewModelComponentFactoryProvider = new Provider() {
                @Override
                public ViewModelComponent.ViewModelComponentFactory get() {
                    return new ViewModelComponentFactoryImpl(getSelf(AppComponentImpl.this));
                }
            };
            // Order matters here: the context factory reads applicationProvider and the service
            // factory reads the context provider, so each is built after the provider it uses.
            this.applicationProvider = InstanceFactory.a(application);
            Provider provider = ApplicationContextFactory.create(appModule, applicationProvider);
            this.contextProvider = provider;
            this.networkServiceProvider = ContextServiceFactory.create(appModule, provider);
        }

        @Override
        public AnalyticsSource getViewModelComponentFactory() {
            return viewModelComponentFactoryProvider;
        }

        private AppComponentImpl(AppModule appModule, Application application) {
            this.application = application;
            // The application field is assigned before initialize, so getApplication already sees
            // it.
            initialize(appModule, application);
        }
    }

    private static final class ViewModelComponentFactoryImpl implements ViewModelComponent.ViewModelComponentFactory {
        private final AppComponentImpl appComponentImpl;

        @Override
        public ViewModelComponent create(x0_2 viewModelStoreOwner, AuthViewModel.AuthViewModelArgs authViewModelArgs, k_2.c_2 formHelper) {
            // Only the store owner and the arguments go through Preconditions.b; formHelper is
            // passed on unchecked.
            Preconditions.b(viewModelStoreOwner);
            Preconditions.b(authViewModelArgs);
            return new ViewModelComponentImpl(this.appComponentImpl, viewModelStoreOwner, authViewModelArgs,
                    formHelper);
        }

        private ViewModelComponentFactoryImpl(AppComponentImpl appComponentImpl) {
            this.appComponentImpl = appComponentImpl;
        }
    }

    private static final class ViewModelComponentImpl implements ViewModelComponent {
        private final AppComponentImpl appComponentImpl;
        private final ViewModelComponentImpl self = this;
        private final AuthViewModel.AuthViewModelArgs viewModelArgs;
        private final x0_2 owner;
        private final k_2.c_2 formHelper;

        @Override
        public AuthViewModel getViewModel() {
            return new AuthViewModel(viewModelArgs, AppComponentImpl.getApplication(appComponentImpl),
                    AppComponentImpl.getNetworkServiceProvider(appComponentImpl), owner, formHelper);
        }

        private ViewModelComponentImpl(AppComponentImpl appComponentImpl, x0_2 viewModelStoreOwner, AuthViewModel.AuthViewModelArgs authViewModelArgs, k_2.c_2 formHelper) {
            this.appComponentImpl = appComponentImpl;
            viewModelArgs = authViewModelArgs;
            owner = viewModelStoreOwner;
            this.formHelper = formHelper;
        }
    }
}
