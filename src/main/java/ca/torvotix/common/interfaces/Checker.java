/*
 * Single-method contract returning a boolean from a parameterless check call.
 */
package ca.torvotix.common.interfaces;

public interface Checker {
    boolean check();
}
