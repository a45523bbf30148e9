/*
 * Generic sink contract accepting one value of type T per call.
 */
package ca.torvotix.common.interfaces;

public interface Receiver<T> {
    void receive(T t);
}
