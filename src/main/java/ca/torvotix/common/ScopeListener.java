package ca.torvotix.common;

/**
 * A search form that the scope rules (ScopeManager) act on.
 */
public interface ScopeListener {

    /**
     * Enables or disables a part of the form: key is a field key, "day" (the day boxes) or "time"
     * (the time buttons); value is "enable" or "disable".
     */
    void applyScopeAction(String key, String value);
}
