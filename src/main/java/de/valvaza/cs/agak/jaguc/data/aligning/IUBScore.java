package de.valvaza.cs.agak.jaguc.data.aligning;

import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.data.Alphabet;
import de.valvaza.cs.agak.jaguc.data.stringize.ToStringMode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The nucleotide score over the IUB/IUPAC codes, with either U (RNA) or T (DNA): two codes match
 * (penalty 0) when they stand for at least one common base, for example A and R or N and anything;
 * otherwise they cost 1. Every inserted or deleted symbol costs 1 and opening a gap costs nothing,
 * so the cost of an alignment is the number of positions in which the sequences differ. Lower
 * case codes are scored like upper case ones.
 */
public class IUBScore implements AlignmentScore {

	private static final long serialVersionUID = 1L;

	private static final short MISMATCH = 1;
	private static final short GAP_START = 0;
	private static final short GAP = 1;

	/** The codes other than the fourth base, in the order they are listed. */
	private static final String CODES = "ACGRYKMSWBDHVN";
	/** The bases (A = 1, C = 2, G = 4, T/U = 8) each code of CODES stands for. */
	private static final int[] BASES = { 1, 2, 4, 1 | 4, 2 | 8, 4 | 8, 1 | 2, 2 | 4, 1 | 8, 2 | 4 | 8, 1 | 4 | 8,
			1 | 2 | 8, 1 | 2 | 4, 1 | 2 | 4 | 8 };

	/** 'U' or 'T'. */
	private final char uOrT;

	/**
	 * @param uOrT the symbol of the fourth base, 'U' or 'T'
	 * @throws BackendException for any other symbol
	 */
	public IUBScore(char uOrT) throws BackendException {
		final char upper = Character.toUpperCase(uOrT);
		if (upper != 'U' && upper != 'T') {
			throw new BackendException("The IUB score is defined with U or T, not with '" + uOrT + "'");
		}
		this.uOrT = upper;
	}

	/** The bases a code stands for, 0 for a symbol that is no code. */
	private int bases(char symbol) {
		final char upper = Character.toUpperCase(symbol);
		if (upper == uOrT) {
			return 8;
		}
		final int index = CODES.indexOf(upper);
		return index < 0 ? 0 : BASES[index];
	}

	@Override
	public short getInsertionStartCost() {
		return GAP_START;
	}

	@Override
	public short getInsertionCost() {
		return GAP;
	}

	@Override
	public short getDeletionStartCost() {
		return GAP_START;
	}

	@Override
	public short getDeletionCost() {
		return GAP;
	}

	@Override
	public short getPenalty(char from, char to) {
		final int fromBases = bases(from);
		final int toBases = bases(to);
		if (fromBases == 0 || toBases == 0) {
			throw new IllegalArgumentException("The IUB score does not score '" + (fromBases == 0 ? from : to) + "'");
		}
		return (fromBases & toBases) != 0 ? 0 : MISMATCH;
	}

	@Override
	public boolean isSymmetric() {
		return true;
	}

	@Override
	public boolean isCompatible(Alphabet alphabet) {
		for (char symbol : alphabet.getAlphabet()) {
			if (bases(symbol) == 0) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String getShortView(ToStringMode mode) {
		return "IUB score (" + uOrT + ")";
	}

	@Override
	public String getView(ToStringMode mode) {
		final Map<String, String> description = new LinkedHashMap<String, String>();
		description.put("Symbols", "A C G " + uOrT + " and the ambiguity codes R Y K M S W B D H V N");
		description.put("Matching codes", "0 (codes sharing a base, e.g. A and R)");
		description.put("Other codes", Short.toString(MISMATCH));
		description.put("Insertion start cost", Short.toString(GAP_START));
		description.put("Insertion cost", Short.toString(GAP));
		description.put("Deletion start cost", Short.toString(GAP_START));
		description.put("Deletion cost", Short.toString(GAP));
		return mode.heading(getShortView(mode)) + mode.description(description);
	}

	@Override
	public String toString() {
		return getShortView(ToStringMode.ASCII);
	}

	@Override
	public boolean equals(Object o) {
		return this == o || (o != null && getClass() == o.getClass() && uOrT == ((IUBScore) o).uOrT);
	}

	@Override
	public int hashCode() {
		return uOrT;
	}
}
