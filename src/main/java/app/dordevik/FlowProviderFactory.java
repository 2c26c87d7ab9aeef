/*
 * Adapts a FlowProvider to SleepPeriod.Factory by forwarding createFlow. create wraps a new
 * adapter in a dagger InstanceFactory, so the adapter itself can be injected as a Provider.
 */
package app.dordevik;

import dagger.internal.InstanceFactory;
import dagger.internal.Provider;

public final class FlowProviderFactory implements SleepPeriod.Factory {

    private final FlowProvider factory;

    FlowProviderFactory(FlowProvider factory) {
        this.factory = factory;
    }

    public static Provider create(FlowProvider factory) {
        return InstanceFactory.create(new FlowProviderFactory(factory));
    }

    @Override
    public SleepPeriod createFlow(FlowInitialState initialState) {
        return this.factory.createFlow(initialState);
    }
}
