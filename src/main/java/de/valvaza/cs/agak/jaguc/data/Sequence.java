package de.valvaza.cs.agak.jaguc.data;

import de.valvaza.cs.agak.jaguc.Viewable;

/**
 * A sequence of symbols that can show itself in the sample tree.
 */
public interface Sequence extends Viewable {

	/** @return the symbols of the sequence */
	String getString();

	/** @return the number of symbols */
	int getLength();
}
