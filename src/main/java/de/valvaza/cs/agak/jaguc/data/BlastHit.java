package de.valvaza.cs.agak.jaguc.data;

import de.valvaza.cs.agak.jaguc.Viewable;

import java.io.Serializable;
import java.util.Map;

/**
 * A hit of a BLAST lookup of a cluster's representative.
 */
public interface BlastHit extends Viewable, Serializable {

	/**
	 * BEST_FIT: the best hit leaving out uncultured organisms and environmental samples; MAX_HIT:
	 * the best hit of all.
	 */
	public enum Type {
		BEST_FIT, MAX_HIT
	}

	Type getType();

	/** @return the identity of the hit, percent x 100 */
	short getScore();

	/** @return the properties of the hit's database entry (e.g. "GenebankAccessionNumber") */
	Map<String, String> getProperties();

	/** @return whether the score lies below the threshold set for the lookup */
	boolean isBelowThreshold();
}
