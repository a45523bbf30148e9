/*
 * Single-method contract reporting through isActive whether an object is active.
 */
package ca.torvotix.common.interfaces;

public interface Evaluable {
    boolean isActive();
}
