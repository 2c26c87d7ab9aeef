package app.anchor;

import state.NavigationState;

@SuppressWarnings({"deprecation", "all"})
public interface Navigator {
    NavigationState getCurrentState();

    void navigateTo(String destination, Anchor anchor, boolean replaceTop);

    /**
     * Applies the default arguments of navigateTo: bit 2 of the mask leaves the anchor out (null),
     * bit 4 leaves replaceTop out (true).
     */
    abstract class NavigatorDefaults {
        /**
         * Example: mask 6 calls navigateTo(destination, null, true); mask 0 passes every argument
         * through unchanged.
         */
        public static void navigateTo$default(Navigator navigator, String destination, Anchor anchor, boolean replaceTop, int mask, Object marker) {
            // Only a null marker is accepted; any other value is rejected before navigating.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: tryNavigateTo");
            }
            navigator.navigateTo(destination, (mask & 2) == 0 ? anchor : null, (mask & 4) == 0 ? replaceTop : true);
        }
    }

    void clearHistory();
}
