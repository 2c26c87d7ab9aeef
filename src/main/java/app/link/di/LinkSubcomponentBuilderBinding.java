/*
 * Adapts LinkSubcomponentFactory to the LinkSubcomponentBuilder interface. createProvider wraps a
 * single binding in an InstanceFactory so that every lookup returns it, and create forwards the
 * launcher args to createSubcomponent, yielding a new subcomponent per call.
 */
package app.link.di;

import app.link.launcher.LinkLauncherArgs;

import dagger.internal.InstanceFactory;

public final class LinkSubcomponentBuilderBinding implements LinkSubcomponent.LinkSubcomponentBuilder {
    private final LinkSubcomponentFactory factory;

    LinkSubcomponentBuilderBinding(LinkSubcomponentFactory factory) {
        this.factory = factory;
    }

    public static dagger.internal.Provider createProvider(LinkSubcomponentFactory factory) {
        return InstanceFactory.create(new LinkSubcomponentBuilderBinding(factory));
    }

    @Override
    public LinkSubcomponent create(LinkLauncherArgs args) {
        return factory.createSubcomponent(args);
    }
}
