/*
 * Declares an empty model class with no fields or behavior.
 */
package ca.torvotix.email.model;

public class EmailModel {
}
