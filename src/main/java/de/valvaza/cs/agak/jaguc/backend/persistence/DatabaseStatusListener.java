package de.valvaza.cs.agak.jaguc.backend.persistence;

/**
 * Hears about the state of the database connection (the GUI shows it in its status bar).
 * Calls may come from any thread.
 */
public interface DatabaseStatusListener {
	/** A connection is about to be opened. */
	void onStartConnectionAttempt();

	/** A connection is open and the schema populated. */
	void onConnectionEstablished();

	/** The connection was closed (or dropped to be reopened with new settings). */
	void onConnectionClosed();
}
