/*
 * Adapts DordeVikFlowFactory to the DordeVikFlow.FlowFactory interface. createProvider wraps one
 * binding in an InstanceFactory, so every lookup returns that same binding, and each create call
 * delegates to createFlow.
 */
package app.dordevik.di;

import dagger.internal.InstanceFactory;

public final class FlowFactoryBinding implements DordeVikFlow.FlowFactory {
    private final DordeVikFlowFactory factoryProvider;

    FlowFactoryBinding(DordeVikFlowFactory factory) {
        this.factoryProvider = factory;
    }

    public static dagger.internal.Provider createProvider(DordeVikFlowFactory factory) {
        return InstanceFactory.create(new FlowFactoryBinding(factory));
    }

    @Override
    public DordeVikFlow create(FlowDependencies dependencies) {
        return factoryProvider.createFlow(dependencies);
    }
}
