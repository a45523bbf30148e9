/*
 * Generic supplier contract returning a value of type T on demand.
 */
package ca.torvotix.common.interfaces;

public interface Provider<T> {
    T provide();
}
