/*
 * Assembles DordeVikFlow objects by combining per-call FlowDependencies with four values pulled
 * from injected providers. The providers are stored at construction and read again on every
 * createFlow call. Whether the data source, presenter, navigator and coordinator are shared
 * between flows therefore depends on how those providers were built. FlowFactoryBinding wraps this
 * class so that callers can use it through the DordeVikFlow.FlowFactory interface.
 */
package app.dordevik.di;

import com.stripe.android.financialconnections.domain.NativeAuthFlowCoordinator;

import app.navigation.FlowNavigator;
import app.di.viewmodel.AuthToken;
import app.factory.DataSource2;

public final class DordeVikFlowFactory {
    private final dagger.internal.Provider dataSourceProvider;

    private final dagger.internal.Provider presenterProvider;

    private final dagger.internal.Provider navigatorProvider;

    private final dagger.internal.Provider coordinatorProvider;

    public DordeVikFlowFactory(dagger.internal.Provider dataSourceProvider, dagger.internal.Provider presenterProvider, dagger.internal.Provider navigatorProvider, dagger.internal.Provider coordinatorProvider) {
        this.dataSourceProvider = dataSourceProvider;
        this.presenterProvider = presenterProvider;
        this.navigatorProvider = navigatorProvider;
        this.coordinatorProvider = coordinatorProvider;
    }

    public static DordeVikFlowFactory create(dagger.internal.Provider dataSourceProvider, dagger.internal.Provider presenterProvider, dagger.internal.Provider navigatorProvider, dagger.internal.Provider coordinatorProvider) {
        return new DordeVikFlowFactory(dataSourceProvider, presenterProvider, navigatorProvider, coordinatorProvider);
    }

    /**
     * Argument order must match the DordeVikFlow constructor.
     */
    public static DordeVikFlow newInstance(FlowDependencies dependencies, DataSource2 dataSource, AuthToken presenter, FlowNavigator navigator, NativeAuthFlowCoordinator coordinator) {
        return new DordeVikFlow(dependencies, dataSource, presenter, navigator, coordinator);
    }

    /**
     * Each provider is queried once per call, in argument order, and its result is cast to the
     * expected type; a provider yielding the wrong type fails here with ClassCastException.
     */
    public DordeVikFlow createFlow(FlowDependencies dependencies) {
        return newInstance(dependencies, (DataSource2) dataSourceProvider.get(), (AuthToken) presenterProvider.get(), (FlowNavigator) navigatorProvider.get(), (NativeAuthFlowCoordinator) coordinatorProvider.get());
    }
}
