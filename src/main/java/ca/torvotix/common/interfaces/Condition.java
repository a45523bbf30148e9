/*
 * Single-method contract reporting, as a boolean, whether some condition holds.
 */
package ca.torvotix.common.interfaces;

public interface Condition {
    boolean isSatisfied();
}
