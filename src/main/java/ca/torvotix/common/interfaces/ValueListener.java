/*
 * Generic listener notified with one value of type T through onValue.
 */
package ca.torvotix.common.interfaces;

public interface ValueListener<T> {
    void onValue(T value);
}
