/*
 * Checked exception carrying a message and, through the second constructor, an underlying cause.
 */
package de.valvaza.cs.agak.jaguc.remote;

public class ClusterRootException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public ClusterRootException(String message) {
		super(message);
	}
	
	public ClusterRootException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
