/*
 * Builds the partner-auth b_2 from eighteen providers plus an argument from the caller. The
 * constructor and create only store the providers and read none of them. Each get call reads every
 * provider again, casts each value to the type newInstance expects, and inserts the caller's
 * SharedPartnerAuthState as the eighteenth constructor argument, giving a new b_2 each time. The
 * provider field names often do not match what the providers supply. Go by the cast in get, not by
 * the field name, to see which dependency each field carries.
 */
package app.jallelor.factory;

import navigation.FlowNavigator;

import com.stripe.android.financialconnections.domain.NativeAuthFlowCoordinator;
import com.stripe.android.financialconnections.domain.a_2;
import com.stripe.android.financialconnections.domain.e_2;
import com.stripe.android.financialconnections.features.partnerauth.SharedPartnerAuthState;
import com.stripe.android.financialconnections.features.partnerauth.b_2;

import dagger.internal.i_2;

import app.factory.SportTypeMapper;
import app.factory.BankPicker;
import app.factory.PaneNavigator;
import app.factory.ErrorHandler;
import app.factory.DataSource2;
import app.factory.ErrorReporter2;

import app.di.viewmodel.LinkAccountPickerRepository;

import app.summary.PendingAuthorizationRequestManager;

public final class JalleLorViewModelFactory {
    /**
     * Supplies the domain b_2, passed first to newInstance.
     */
    private final i_2 repositoryProvider;

    /**
     * Supplies the ErrorHandler.
     */
    private final i_2 configProvider;

    /**
     * Supplies the a_2 value, the third argument.
     */
    private final i_2 coordinatorProvider;

    /**
     * Supplies the e_2 value, the fourth argument.
     */
    private final i_2 stateProvider;

    /**
     * Supplies the FlowNavigator.
     */
    private final i_2 argsProvider;

    /**
     * Supplies the publishableKey String.
     */
    private final i_2 publishableKeyProvider;

    /**
     * Supplies the PendingAuthorizationRequestManager.
     */
    private final i_2 requestProvider;

    /**
     * Supplies the PaneNavigator.
     */
    private final i_2 navigatorProvider;

    /**
     * Supplies the DataSource2.
     */
    private final i_2 eventProvider;

    /**
     * Supplies the savedstate.StateHandle.
     */
    private final i_2 pendingProvider;

    /**
     * Supplies the ErrorReporter2.
     */
    private final i_2 linkProvider;

    /**
     * Supplies the app.anchor.Navigator.
     */
    private final i_2 dispatcherProvider;

    /**
     * Supplies the BankPicker.
     */
    private final i_2 sessionProvider;

    /**
     * Supplies the store.Store.
     */
    private final i_2 loggerProvider;

    /**
     * Supplies the DataAccessNotice.
     */
    private final i_2 imageProvider;

    /**
     * Supplies the LinkAccountPickerRepository.
     */
    private final i_2 clockProvider;

    /**
     * Supplies the SportTypeMapper, which comes just before the caller's args.
     */
    private final i_2 sharedStateProvider;

    /**
     * Supplies the NativeAuthFlowCoordinator, which is passed last, after args.
     */
    private final i_2 nativeCoordinatorProvider;

    public JalleLorViewModelFactory(i_2 repositoryProvider, i_2 configProvider,
            i_2 coordinatorProvider, i_2 stateProvider, i_2 argsProvider,
            i_2 publishableKeyProvider, i_2 requestProvider, i_2 navigatorProvider,
            i_2 eventProvider, i_2 pendingProvider, i_2 linkProvider,
            i_2 dispatcherProvider, i_2 sessionProvider,
            i_2 loggerProvider, i_2 imageProvider, i_2 clockProvider,
            i_2 sharedStateProvider,
            i_2 nativeCoordinatorProvider) {
        this.repositoryProvider = repositoryProvider;
        this.configProvider = configProvider;
        this.coordinatorProvider = coordinatorProvider;
        this.stateProvider = stateProvider;
        this.argsProvider = argsProvider;
        this.publishableKeyProvider = publishableKeyProvider;
        this.requestProvider = requestProvider;
        this.navigatorProvider = navigatorProvider;
        this.eventProvider = eventProvider;
        this.pendingProvider = pendingProvider;
        this.linkProvider = linkProvider;
        this.dispatcherProvider = dispatcherProvider;
        this.sessionProvider = sessionProvider;
        this.loggerProvider = loggerProvider;
        this.imageProvider = imageProvider;
        this.clockProvider = clockProvider;
        this.sharedStateProvider = sharedStateProvider;
        this.nativeCoordinatorProvider = nativeCoordinatorProvider;
    }

    /**
     * Static equivalent of the constructor. It takes the providers in the same order and reads
     * none of them.
     */
    public static JalleLorViewModelFactory create(
        i_2 repositoryProvider, i_2 configProvider,
        i_2 coordinatorProvider, i_2 stateProvider, i_2 argsProvider,
        i_2 publishableKeyProvider, i_2 requestProvider, i_2 navigatorProvider,
        i_2 eventProvider, i_2 pendingProvider, i_2 linkProvider,
        i_2 dispatcherProvider, i_2 sessionProvider,
        i_2 loggerProvider, i_2 imageProvider, i_2 clockProvider,
        i_2 sharedStateProvider,
        i_2 nativeCoordinatorProvider
    ) {
        return new JalleLorViewModelFactory(repositoryProvider, configProvider, coordinatorProvider, stateProvider, argsProvider, publishableKeyProvider, requestProvider, navigatorProvider, eventProvider, pendingProvider, linkProvider, dispatcherProvider, sessionProvider, loggerProvider, imageProvider, clockProvider, sharedStateProvider, nativeCoordinatorProvider);
    }

    /**
     * Builds b_2 from values that are already resolved. Match arguments by type and position, as
     * get does, not by parameter name. args goes in the eighteenth position.
     */
    public static b_2 newInstance(
            com.stripe.android.financialconnections.domain.b_2 repository,
            ErrorHandler configRepository, a_2 consentRepository, e_2 eventTracker,
            FlowNavigator navigator, String publishableKey, PendingAuthorizationRequestManager pendingAuthorizationRequestManager,
            PaneNavigator selectAccountsRequestManager, DataSource2 nativeRouter,
            savedstate.StateHandle savedStateHandle, ErrorReporter2 partnerToCoreAuthsRepository,
            app.anchor.Navigator sharedJalleLorState, BankPicker nativeAuthFlowCoordinator,
            store.Store jalleLorState, notice.DataAccessNotice dataAccessNotice, LinkAccountPickerRepository linkAccountPickerRepository,
            SportTypeMapper sportTypeMapper, SharedPartnerAuthState args,
            NativeAuthFlowCoordinator nativeRouterShownTracker) {
        return new b_2(repository, configRepository, consentRepository, eventTracker, navigator, publishableKey, pendingAuthorizationRequestManager, selectAccountsRequestManager, nativeRouter, savedStateHandle, partnerToCoreAuthsRepository, sharedJalleLorState, nativeAuthFlowCoordinator, jalleLorState, dataAccessNotice, linkAccountPickerRepository, sportTypeMapper, args, nativeRouterShownTracker);
    }

    /**
     * Reads the providers in field order but puts the caller's args before the value from
     * nativeCoordinatorProvider. If a provider is wired to the wrong type, the cast here throws
     * ClassCastException.
     */
    public b_2 get(SharedPartnerAuthState args) {
        return newInstance((com.stripe.android.financialconnections.domain.b_2) this.repositoryProvider.get(), (ErrorHandler) this.configProvider.get(), (a_2) this.coordinatorProvider.get(), (e_2) this.stateProvider.get(), (FlowNavigator) this.argsProvider.get(), (String) this.publishableKeyProvider.get(), (PendingAuthorizationRequestManager) this.requestProvider.get(), (PaneNavigator) this.navigatorProvider.get(), (DataSource2) this.eventProvider.get(), (savedstate.StateHandle) this.pendingProvider.get(), (ErrorReporter2) this.linkProvider.get(), (app.anchor.Navigator) this.dispatcherProvider.get(), (BankPicker) this.sessionProvider.get(), (store.Store) this.loggerProvider.get(), (notice.DataAccessNotice) this.imageProvider.get(), (LinkAccountPickerRepository) this.clockProvider.get(), (SportTypeMapper) this.sharedStateProvider.get(), args, (NativeAuthFlowCoordinator) this.nativeCoordinatorProvider.get());
    }
}
