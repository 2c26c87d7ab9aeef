/*
 * A single-method source of Configuration objects, which DefaultConfigSupplier implements.
 */
package app.di.config;

import configuration.Configuration;

public interface ConfigSupplier {
    Configuration get();
}
