/*
 * Handler that takes a SheetConfiguration and a Continuation and returns an Object.
 */
package app.selmenix;

import kotlin.coroutines.Continuation;

public interface ActionHandler {
    Object handle(SheetConfiguration config, Continuation continuation);
}
