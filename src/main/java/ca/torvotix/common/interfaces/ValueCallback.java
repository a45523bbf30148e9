/*
 * Generic callback that is handed one value of type T through deliver.
 */
package ca.torvotix.common.interfaces;

public interface ValueCallback<T> {
    void deliver(T value);
}
