package de.valvaza.cs.agak.jaguc.data;

/**
 * A {@link MutablePrimer}; a bean mapped on the columns of the primer table (primerId, name,
 * pattern). The pattern is read as IUPAC nucleotide codes, each standing for one position
 * (e.g. R for A or G, N for any symbol; T and U are the same); any other character stands for
 * itself. Case is ignored. A primer matches at the start of a sequence when the sequence begins
 * with a match of the pattern, at the end when it ends with one.
 */
public class PrimerImpl implements MutablePrimer {

	private static final long	serialVersionUID	= 1L;

	private int					primerId;
	private String				name;
	private String				pattern;

	/** For the DAOs: the properties are set one by one. */
	public PrimerImpl() {
	}

	public PrimerImpl( String name, String pattern ) {
		this.name = name;
		this.pattern = pattern;
	}

	public int getPrimerId() {
		return primerId;
	}

	public void setPrimerId( int primerId ) {
		this.primerId = primerId;
	}

	public String getName() {
		return name;
	}

	public void setName( String name ) {
		this.name = name;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern( String pattern ) {
		this.pattern = pattern;
	}

	/** {@inheritDoc} */
	public boolean matches( String seq, boolean atStart ) {
		final int n = pattern.length();
		if ( seq.length() < n ) {
			return false;
		}
		final int offset = atStart ? 0 : seq.length() - n;
		for ( int i = 0; i < n; i++ ) {
			if ( !codeMatches( pattern.charAt( i ), seq.charAt( offset + i ) ) ) {
				return false;
			}
		}
		return true;
	}

	/** {@inheritDoc} */
	public String cutOffMatchFrom( String seq, boolean atStart ) {
		if ( !matches( seq, atStart ) ) {
			return seq;
		}
		final int n = pattern.length();
		return atStart ? seq.substring( n ) : seq.substring( 0, seq.length() - n );
	}

	/** Whether the symbol of a sequence is one the pattern code stands for. */
	private static boolean codeMatches( char code, char symbol ) {
		final char c = Character.toUpperCase( code );
		final char s = normalize( Character.toUpperCase( symbol ) );
		if ( c == s ) {
			return true;
		}
		switch ( c ) {
		case 'N':
			return true;
		case 'T':
		case 'U':
			return s == 'T';
		case 'R':
			return s == 'A' || s == 'G';
		case 'Y':
			return s == 'C' || s == 'T';
		case 'S':
			return s == 'G' || s == 'C';
		case 'W':
			return s == 'A' || s == 'T';
		case 'K':
			return s == 'G' || s == 'T';
		case 'M':
			return s == 'A' || s == 'C';
		case 'B':
			return s == 'C' || s == 'G' || s == 'T';
		case 'D':
			return s == 'A' || s == 'G' || s == 'T';
		case 'H':
			return s == 'A' || s == 'C' || s == 'T';
		case 'V':
			return s == 'A' || s == 'C' || s == 'G';
		default:
			return false;
		}
	}

	/** U and T are one base. */
	private static char normalize( char symbol ) {
		return symbol == 'U' ? 'T' : symbol;
	}

	@Override
	public boolean equals( Object o ) {
		if ( this == o ) {
			return true;
		}
		if ( !(o instanceof Primer) ) {
			return false;
		}
		final Primer other = (Primer) o;
		return primerId == other.getPrimerId()
				&& (name == null ? other.getName() == null : name.equals( other.getName() ))
				&& (pattern == null ? other.getPattern() == null : pattern.equals( other.getPattern() ));
	}

	@Override
	public int hashCode() {
		return 31 * (31 * primerId + (name == null ? 0 : name.hashCode()))
				+ (pattern == null ? 0 : pattern.hashCode());
	}

	@Override
	public String toString() {
		return name + " (" + pattern + ")";
	}
}
