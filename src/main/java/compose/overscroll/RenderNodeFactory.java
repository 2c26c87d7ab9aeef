/*
 * Creates an android.graphics.RenderNode carrying the given name.
 */
package compose.overscroll;

import android.graphics.RenderNode;

public abstract class RenderNodeFactory {

    public static RenderNode create(String name) {
        return new RenderNode(name);
    }
}
