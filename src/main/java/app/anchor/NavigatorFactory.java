/*
 * Supplies TrackPair objects through Dagger's Factory: get and newInstance build a new TrackPair
 * on every call, while create returns one shared factory.
 */
package app.anchor;

import dagger.internal.Factory;

@SuppressWarnings("deprecation")
public final class NavigatorFactory implements Factory<TrackPair> {
    @Override
    public TrackPair get() {
        return newInstance();
    }

    public static NavigatorFactory create() {
        return InstanceHolder.INSTANCE;
    }

    public static TrackPair newInstance() {
        return new TrackPair();
    }

    private abstract static class InstanceHolder {
        static final NavigatorFactory INSTANCE = new NavigatorFactory();
    }
}
