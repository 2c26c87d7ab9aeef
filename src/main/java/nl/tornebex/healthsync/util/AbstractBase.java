/*
 * Empty abstract class; subclasses inherit no fields or methods from it.
 */
package nl.tornebex.healthsync.util;

public abstract class AbstractBase {
}
