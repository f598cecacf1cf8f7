package de.valvaza.cs.agak.jaguc.backend.persistence;

/**
 * Used by the data source when the settings hold no password.
 */
public interface PasswordFromUserRequester {
	/** This method should request a password from the user. */
	public String requestPassword();
}
