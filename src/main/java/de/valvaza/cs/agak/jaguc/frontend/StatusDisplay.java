package de.valvaza.cs.agak.jaguc.frontend;

/**
 * Shows the application's state to the user: whether it is busy, and errors. Implementations
 * may be called from any thread.
 */
public interface StatusDisplay {

    /**
     * Marks the application as busy or idle.
     */
    void setWorking(boolean working);

    /**
     * Shows an error to the user.
     *
     * @param message what went wrong, in words for the user
     * @param cause the exception behind it, or null
     */
    void reportError(String message, Throwable cause);
}
