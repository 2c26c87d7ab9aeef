/*
 * Holds the composition local that supplies an OverscrollState. Where no value is provided, its
 * default lambda builds one through createDefaultOverscrollState, so AndroidOverscroll gets a
 * non-null state unless a provider supplies null.
 */
package compose.overscroll;

import u0.CompositionLocalFactory;
import u0.ProvidableCompositionLocal;

public abstract class OverscrollLocals {
    private static final ProvidableCompositionLocal localOverscrollFactory =
            CompositionLocalFactory.create(
                    null,
                    () -> createDefaultOverscrollState(),
                    1,
                    null);

    private static final OverscrollState createDefaultOverscrollState() {
        return new OverscrollState(0L, null, 3, null);
    }

    public static final ProvidableCompositionLocal getLocalOverscrollFactory() {
        return localOverscrollFactory;
    }
}
