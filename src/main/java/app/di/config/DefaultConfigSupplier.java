/*
 * Returns a Configuration built by the companion's create on every call to get.
 */
package app.di.config;

import configuration.Configuration;

public final class DefaultConfigSupplier implements ConfigSupplier {

    @Override
    public Configuration get() {
        return Configuration.Companion.create(Configuration.COMPANION, null, 1, null);
    }
}
