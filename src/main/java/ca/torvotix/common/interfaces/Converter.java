/*
 * Generic one-way conversion from an input of type T to R.
 */
package ca.torvotix.common.interfaces;

public interface Converter<T, R> {
    R convert(T param);
}
