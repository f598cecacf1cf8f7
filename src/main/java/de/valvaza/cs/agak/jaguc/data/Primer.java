package de.valvaza.cs.agak.jaguc.data;

import java.io.Serializable;

/**
 * A primer: a named nucleotide pattern (IUPAC codes allowed) expected at the start or at the end
 * of a sequence.
 */
public interface Primer extends Serializable {

	int getPrimerId();

	String getName();

	String getPattern();

	/**
	 * @param atStart true: the pattern must match at the very start of seq; false: at its very end
	 * @return whether the pattern matches there
	 */
	boolean matches( String seq, boolean atStart );

	/**
	 * @param atStart true: cut the match at the start of seq, false: at its end
	 * @return seq without the match (and what lies before it at the start, or after it at the
	 *         end); seq itself when the pattern does not match there
	 */
	String cutOffMatchFrom( String seq, boolean atStart );

	@Override
	boolean equals( Object o );

	@Override
	int hashCode();
}
