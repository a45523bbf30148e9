/*
 * Generic contract receiving updates of type T, with a separate parameterless reset call.
 */
package ca.torvotix.common.interfaces;

public interface Updatable<T> {
    void reset();

    void update(T t);
}
