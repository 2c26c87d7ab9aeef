/*
 * Adapts an AuthFlowFactory to the AuthFlowComponent.Factory interface. The static create hands a
 * new adapter to InstanceFactory.a, and each create(args) call forwards the args to the wrapped
 * factory.
 */
package app.di.authflow;

import dagger.internal.InstanceFactory;
import dagger.internal.Provider;

public final class AuthFlowComponentProvider implements AuthFlowComponent.Factory {
    private final AuthFlowFactory factory;

    AuthFlowComponentProvider(AuthFlowFactory authFlowFactory) {
        this.factory = authFlowFactory;
    }

    public static Provider<AuthFlowComponent.Factory> create(AuthFlowFactory authFlowFactory) {
        return InstanceFactory.a(new AuthFlowComponentProvider(authFlowFactory));
    }

    @Override
    public AuthFlowComponent create(AuthFlowArgs authFlowArgs) {
        return this.factory.create(authFlowArgs);
    }
}
