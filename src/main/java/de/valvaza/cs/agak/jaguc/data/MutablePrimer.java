package de.valvaza.cs.agak.jaguc.data;

/**
 * A {@link Primer} that gets its id from the database.
 */
public interface MutablePrimer extends Primer {

	void setPrimerId( int primerId );
}
