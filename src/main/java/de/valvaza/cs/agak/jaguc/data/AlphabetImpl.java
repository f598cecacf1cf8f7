package de.valvaza.cs.agak.jaguc.data;

import de.valvaza.cs.agak.jaguc.data.stringize.ToStringMode;

import java.util.Arrays;

/**
 * An {@link Alphabet} of the given symbols, in the given order. The symbols are used inside a
 * regular expression character class, so they should be letters.
 */
public class AlphabetImpl implements Alphabet {

	private static final long	serialVersionUID	= 1L;

	private final char[]		alphabet;

	/**
	 * @param symbols the symbols, each once, e.g. "ACGT"
	 * @throws IllegalArgumentException if a symbol occurs twice
	 */
	public AlphabetImpl( String symbols ) {
		for ( int i = 0; i < symbols.length(); i++ ) {
			if ( symbols.indexOf( symbols.charAt( i ) ) != i ) {
				throw new IllegalArgumentException( "Symbol " + symbols.charAt( i ) + " occurs twice" );
			}
		}
		this.alphabet = symbols.toCharArray();
	}

	/** {@inheritDoc} */
	public char[] getAlphabet() {
		return alphabet.clone();
	}

	/** {@inheritDoc} */
	public int getSize() {
		return alphabet.length;
	}

	/** {@inheritDoc} */
	public String getShortView( ToStringMode mode ) {
		return new String( alphabet );
	}

	/** {@inheritDoc} */
	public String getView( ToStringMode mode ) {
		final StringBuilder result = new StringBuilder( alphabet.length * 3 );
		for ( int i = 0; i < alphabet.length; i++ ) {
			if ( i > 0 ) {
				result.append( ", " );
			}
			result.append( alphabet[i] );
		}
		return result.toString();
	}

	@Override
	public boolean equals( Object o ) {
		if ( this == o ) {
			return true;
		}
		// symbol order matters: scores index their penalties by it
		return o instanceof Alphabet && Arrays.equals( alphabet, ((Alphabet) o).getAlphabet() );
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode( alphabet );
	}

	@Override
	public String toString() {
		return new String( alphabet );
	}
}
