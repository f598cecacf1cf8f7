package de.valvaza.cs.agak.jaguc.backend;

import java.util.Hashtable;

/**
 * Receives what a {@link Task} reports.
 */
public interface TaskListener {
	void reportSuccess(Hashtable<String, Object> results);

	void reportFail(Hashtable<String, Object> results);

	/**
	 * @param total the amount of all work; 0 or less when it is unknown
	 */
	void reportProgress(String message, long done, long total);
}
