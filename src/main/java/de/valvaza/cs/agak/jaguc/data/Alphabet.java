package de.valvaza.cs.agak.jaguc.data;

import de.valvaza.cs.agak.jaguc.Viewable;

import java.io.Serializable;

/**
 * The symbols a sequence may consist of. The order of the symbols is significant: scores index
 * their penalties by a symbol's position in {@link #getAlphabet()}.
 */
public interface Alphabet extends Viewable, Serializable {

	/** @return a copy of the symbols, in their order */
	char[] getAlphabet();

	/** @return the number of symbols */
	int getSize();

	@Override
	boolean equals( Object o );

	@Override
	int hashCode();
}
