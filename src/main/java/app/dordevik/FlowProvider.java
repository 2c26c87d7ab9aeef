/*
 * Dependency-injection factory for SleepPeriod. It holds eight providers. On each createFlow call
 * it calls get() on every provider, casts each result to a collaborator type and passes them, with
 * the caller's FlowInitialState, to newInstance, which runs the SleepPeriod constructor. The
 * initial state is the only argument not taken from a provider, so it can differ for each flow.
 * create is a static alias for the constructor.
 */
package app.dordevik;

import routing.FlowNavigator;

import app.anchor.Navigator;
import app.di.viewmodel.AuthToken;
import app.factory.DataSource2;
import app.factory.ResultProcessor;
import app.factory.TransferHandler;

import com.stripe.android.financialconnections.domain.NativeAuthFlowCoordinator;

import dagger.internal.Provider;

import storage.Store;

public final class FlowProvider {
    private final Provider coordinatorProvider;
    private final Provider repositoryProvider;
    private final Provider dataSourceProvider;
    private final Provider sessionProvider;
    private final Provider mapperProvider;
    private final Provider reporterProvider;
    private final Provider logoutProvider;
    private final Provider configProvider;

    public FlowProvider(Provider coordinatorProvider, Provider repositoryProvider, Provider dataSourceProvider, Provider sessionProvider, Provider mapperProvider, Provider reporterProvider, Provider logoutProvider, Provider configProvider) {
        this.coordinatorProvider = coordinatorProvider;
        this.repositoryProvider = repositoryProvider;
        this.dataSourceProvider = dataSourceProvider;
        this.sessionProvider = sessionProvider;
        this.mapperProvider = mapperProvider;
        this.reporterProvider = reporterProvider;
        this.logoutProvider = logoutProvider;
        this.configProvider = configProvider;
    }

    public static FlowProvider create(Provider coordinatorProvider, Provider repositoryProvider, Provider dataSourceProvider, Provider sessionProvider, Provider mapperProvider, Provider reporterProvider, Provider logoutProvider, Provider configProvider) {
        return new FlowProvider(coordinatorProvider, repositoryProvider, dataSourceProvider, sessionProvider, mapperProvider, reporterProvider, logoutProvider, configProvider);
    }

    public static SleepPeriod newInstance(FlowInitialState initialState, NativeAuthFlowCoordinator nativeAuthFlowCoordinator, TransferHandler transferHandler, AuthToken authToken, ResultProcessor resultProcessor, FlowNavigator flowNavigator, DataSource2 authFlowEventReporter, Navigator activityProtocol, Store app) {
        return new SleepPeriod(initialState, nativeAuthFlowCoordinator, transferHandler, authToken, resultProcessor, flowNavigator, authFlowEventReporter, activityProtocol, app);
    }

    public SleepPeriod createFlow(FlowInitialState initialState) {
        // Each provider is cast by its position. repositoryProvider must yield the
        // TransferHandler, dataSourceProvider the AuthToken, sessionProvider the ResultProcessor,
        // mapperProvider the FlowNavigator, reporterProvider the DataSource2, logoutProvider the
        // Navigator and configProvider the Store. Any other type makes this line throw
        // ClassCastException. Since get() runs on every call, the providers decide whether these
        // collaborators are shared between flows.
        return newInstance(initialState, (NativeAuthFlowCoordinator) this.coordinatorProvider.get(), (TransferHandler) this.repositoryProvider.get(), (AuthToken) this.dataSourceProvider.get(), (ResultProcessor) this.sessionProvider.get(), (FlowNavigator) this.mapperProvider.get(), (DataSource2) this.reporterProvider.get(), (Navigator) this.logoutProvider.get(), (Store) this.configProvider.get());
    }
}
