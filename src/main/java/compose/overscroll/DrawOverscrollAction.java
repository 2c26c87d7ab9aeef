/*
 * Shared single draw action that only draws the content and adds nothing else.
 */
package compose.overscroll;

import p1.DrawScope;

final class DrawOverscrollAction implements DrawAction {
    public static final DrawOverscrollAction INSTANCE = new DrawOverscrollAction();

    @Override
    public void draw(DrawScope drawScope) {
        drawScope.drawContent();
    }

    private DrawOverscrollAction() {
    }
}
