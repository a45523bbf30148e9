package ca.torvotix.common;

/**
 * Interface for objects that can be ordered.
 */
public interface Ordered extends Comparable<Ordered> {

}
