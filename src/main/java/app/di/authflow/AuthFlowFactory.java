/*
 * Builds AuthFlowComponent instances from twelve injected providers plus AuthFlowArgs supplied on
 * each call. The constructor only stores the providers. create(args) calls get() on every one of
 * them, slots the caller's args into the argument list, and hands all thirteen values to the
 * static newInstance, which runs the AuthFlowComponent constructor. The args are not held in a
 * provider, so each create call can build a component for different arguments while drawing on the
 * same dependency sources.
 */
package app.di.authflow;

import app.anchor.Navigator;

import api.ApiClient;

import com.stripe.android.financialconnections.domain.NativeAuthFlowCoordinator;

import dagger.internal.Provider;

import app.factory.DataSource2;
import app.factory.ErrorHandler;
import app.factory.ErrorReporter2;
import factory.EventTracker;
import app.factory.InstitutionSearch;
import app.factory.ProfileState;
import app.factory.ProfileViewModel;

import navigation.FlowNavigator;

import store.Store;

public final class AuthFlowFactory {
    private final Provider<ApiClient> apiClientProvider;
    private final Provider<ErrorHandler> errorHandlerProvider;
    private final Provider<InstitutionSearch> institutionSearchProvider;
    private final Provider<DataSource2> dataSourceProvider;
    private final Provider<ProfileViewModel> profileViewModelProvider;
    private final Provider<ProfileState> profileStateProvider;
    private final Provider<FlowNavigator> flowNavigatorProvider;
    private final Provider<ErrorReporter2> errorReporterProvider;
    private final Provider<Navigator> navigatorProvider;
    private final Provider<EventTracker> eventTrackerProvider;
    private final Provider<Store> storeProvider;
    private final Provider<NativeAuthFlowCoordinator> coordinatorProvider;

    /**
     * Stores each provider without calling get(), so no dependency is resolved until create(args)
     * runs.
     */
    public AuthFlowFactory(Provider<ApiClient> apiClientProvider, Provider<ErrorHandler> errorHandlerProvider, Provider<InstitutionSearch> institutionSearchProvider, Provider<DataSource2> dataSourceProvider, Provider<ProfileViewModel> profileViewModelProvider, Provider<ProfileState> profileStateProvider, Provider<FlowNavigator> flowNavigatorProvider, Provider<ErrorReporter2> errorReporterProvider, Provider<Navigator> navigatorProvider, Provider<EventTracker> eventTrackerProvider, Provider<Store> storeProvider, Provider<NativeAuthFlowCoordinator> coordinatorProvider) {
        this.apiClientProvider = apiClientProvider;
        this.errorHandlerProvider = errorHandlerProvider;
        this.institutionSearchProvider = institutionSearchProvider;
        this.dataSourceProvider = dataSourceProvider;
        this.profileViewModelProvider = profileViewModelProvider;
        this.profileStateProvider = profileStateProvider;
        this.flowNavigatorProvider = flowNavigatorProvider;
        this.errorReporterProvider = errorReporterProvider;
        this.navigatorProvider = navigatorProvider;
        this.eventTrackerProvider = eventTrackerProvider;
        this.storeProvider = storeProvider;
        this.coordinatorProvider = coordinatorProvider;
    }

    /**
     * Static entry point used in place of the constructor. It takes the same twelve providers in
     * the same order and does nothing beyond constructing.
     */
    public static AuthFlowFactory create(Provider<ApiClient> apiClientProvider, Provider<ErrorHandler> errorHandlerProvider, Provider<InstitutionSearch> institutionSearchProvider, Provider<DataSource2> dataSourceProvider, Provider<ProfileViewModel> profileViewModelProvider, Provider<ProfileState> profileStateProvider, Provider<FlowNavigator> flowNavigatorProvider, Provider<ErrorReporter2> errorReporterProvider, Provider<Navigator> navigatorProvider, Provider<EventTracker> eventTrackerProvider, Provider<Store> storeProvider, Provider<NativeAuthFlowCoordinator> coordinatorProvider) {
        return new AuthFlowFactory(apiClientProvider, errorHandlerProvider, institutionSearchProvider, dataSourceProvider, profileViewModelProvider, profileStateProvider, flowNavigatorProvider, errorReporterProvider, navigatorProvider, eventTrackerProvider, storeProvider, coordinatorProvider);
    }

    /**
     * The parameter order differs from the constructor: authFlowArgs sits twelfth, between the
     * store and the coordinator. Any change to this signature must be mirrored in the call inside
     * create(args).
     */
    public static AuthFlowComponent newInstance(ApiClient apiClient, ErrorHandler errorHandler, InstitutionSearch institutionSearch, DataSource2 dataSource2, ProfileViewModel profileViewModel, ProfileState profileState, FlowNavigator flowNavigator, ErrorReporter2 errorReporter2, Navigator navigator, EventTracker eventTracker, Store store, AuthFlowArgs authFlowArgs, NativeAuthFlowCoordinator nativeAuthFlowCoordinator) {
        return new AuthFlowComponent(apiClient, errorHandler, institutionSearch, dataSource2, profileViewModel, profileState, flowNavigator, errorReporter2, navigator, eventTracker, store, authFlowArgs, nativeAuthFlowCoordinator);
    }

    /**
     * Calls get() on each provider in argument order, since Java evaluates arguments left to
     * right, so the store is resolved before the coordinator and the args are inserted between
     * them. Each call produces a fresh AuthFlowComponent; whether the dependencies inside it are
     * shared depends on what each provider returns. A null authFlowArgs is passed through
     * unchecked.
     */
    public AuthFlowComponent create(AuthFlowArgs authFlowArgs) {
        return newInstance(this.apiClientProvider.get(), this.errorHandlerProvider.get(), this.institutionSearchProvider.get(), this.dataSourceProvider.get(), this.profileViewModelProvider.get(), this.profileStateProvider.get(), this.flowNavigatorProvider.get(), this.errorReporterProvider.get(), this.navigatorProvider.get(), this.eventTrackerProvider.get(), this.storeProvider.get(), authFlowArgs, this.coordinatorProvider.get());
    }
}
