package de.valvaza.cs.agak.jaguc.backend.listeners;

/**
 * Callback for {@link de.valvaza.cs.agak.jaguc.backend.evaluation.SequenceIdentificator#testSetup}:
 * receives exactly one of the two reports per test.
 */
public interface IdentificationTestListener {

	/**
	 * The database could be read and a lookup against it ran through.
	 */
	void reportBlastOk();

	/**
	 * The setup is broken.
	 * 
	 * @param message
	 *            a message for the user telling what went wrong
	 */
	void reportBlastFail(String message);
}
