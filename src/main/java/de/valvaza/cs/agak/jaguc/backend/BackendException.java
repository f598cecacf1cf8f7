package de.valvaza.cs.agak.jaguc.backend;

/**
 * A failure of backend work that the user is told of.
 */
public class BackendException extends Exception {
	private static final long serialVersionUID = 1L;

	public BackendException(String message) {
		super(message);
	}

	public BackendException(String message, Throwable cause) {
		super(message, cause);
	}
}
