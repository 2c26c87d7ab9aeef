/*
 * Supplies a Logger2 through a method named getContext.
 */
package app.context;

import execution.Logger2;

public interface ContextProvider {
    Logger2 getContext();
}
