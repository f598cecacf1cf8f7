/*
 * Scores alignments from four gap costs and a square penalty matrix indexed by each symbol's
 * position in the alphabet. The constructor checks the matrix shape and copies it row by row, and
 * every field is final. getPenalty finds both symbols by a linear search and reads the matrix
 * cell. equals and hashCode both cover the costs, the alphabet and the matrix contents.
 */
package de.valvaza.cs.agak.jaguc.data.aligning;

import de.valvaza.cs.agak.jaguc.data.Alphabet;
import de.valvaza.cs.agak.jaguc.data.stringize.ToStringMode;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A score with freely chosen gap costs and a penalty for every pair of symbols of an alphabet,
 * for example the one a user edits in the score table.
 */
public class GenericScore implements AlignmentScore {

	private static final long serialVersionUID = 1L;

	private final short insertionCost;
	private final short insertionStartCost;
	private final short deletionCost;
	private final short deletionStartCost;
	private final Alphabet alphabet;
	/** {@code penalties[i][j]} is the penalty of symbol i aligned to symbol j, in alphabet order. */
	private final short[][] penalties;

	/**
	 * @param penalties a square matrix with one row and column per symbol, in the order of
	 *        {@link Alphabet#getAlphabet()}; it is copied
	 */
	public GenericScore(short insertionCost, short insertionStartCost, short deletionCost, short deletionStartCost,
			Alphabet alphabet, short[][] penalties) {
		// Example: an alphabet of four symbols needs four rows of four penalties each; five rows
		// or a row of three fails with IllegalArgumentException before any field is set.
		final int size = alphabet.getAlphabet().length;
		if (penalties.length != size) {
			throw new IllegalArgumentException("Expected " + size + " rows of penalties, got " + penalties.length);
		}
		this.penalties = new short[size][];
		for (int i = 0; i < size; i++) {
			if (penalties[i].length != size) {
				throw new IllegalArgumentException("Expected " + size + " penalties in row " + i + ", got "
						+ penalties[i].length);
			}
			// Each row is cloned, so the caller may reuse or change its matrix without affecting
			// this score.
			this.penalties[i] = penalties[i].clone();
		}
		this.insertionCost = insertionCost;
		this.insertionStartCost = insertionStartCost;
		this.deletionCost = deletionCost;
		this.deletionStartCost = deletionStartCost;
		this.alphabet = alphabet;
	}

	@Override
	public short getInsertionStartCost() {
		return insertionStartCost;
	}

	@Override
	public short getInsertionCost() {
		return insertionCost;
	}

	@Override
	public short getDeletionStartCost() {
		return deletionStartCost;
	}

	@Override
	public short getDeletionCost() {
		return deletionCost;
	}

	@Override
	public short getPenalty(char from, char to) {
		// Throws IllegalArgumentException through indexOf when either symbol is missing from the
		// alphabet; penalties[i][j] is not assumed equal to penalties[j][i].
		return penalties[indexOf(from)][indexOf(to)];
	}

	private int indexOf(char symbol) {
		final char[] symbols = alphabet.getAlphabet();
		// Linear scan returning the first position holding the symbol, which is its row and column
		// in the matrix.
		for (int i = 0; i < symbols.length; i++) {
			if (symbols[i] == symbol) {
				return i;
			}
		}
		throw new IllegalArgumentException("The symbol '" + symbol + "' is not scored");
	}

	@Override
	public boolean isSymmetric() {
		if (insertionCost != deletionCost || insertionStartCost != deletionStartCost) {
			return false;
		}
		for (int i = 0; i < penalties.length; i++) {
			// Only the cells below the diagonal are checked, each against its mirror, e.g. [2][0]
			// against [0][2]; the diagonal always equals itself.
			for (int j = 0; j < i; j++) {
				if (penalties[i][j] != penalties[j][i]) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public boolean isCompatible(Alphabet other) {
		// Every symbol of the other alphabet must occur in this one; extra symbols here are
		// allowed, and an empty other alphabet is compatible.
		final String symbols = new String(alphabet.getAlphabet());
		for (char symbol : other.getAlphabet()) {
			if (symbols.indexOf(symbol) < 0) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String getShortView(ToStringMode mode) {
		return "Custom score";
	}

	@Override
	public String getView(ToStringMode mode) {
		final Map<String, String> description = new LinkedHashMap<String, String>();
		description.put("Insertion start cost", Short.toString(insertionStartCost));
		description.put("Insertion cost", Short.toString(insertionCost));
		description.put("Deletion start cost", Short.toString(deletionStartCost));
		description.put("Deletion cost", Short.toString(deletionCost));
		final char[] symbols = alphabet.getAlphabet();
		// One entry per symbol: for symbols A and C with penalties 0 and 1 in A's row, the entry
		// "Penalties of A" reads "A=0 C=1".
		for (int i = 0; i < symbols.length; i++) {
			final StringBuilder row = new StringBuilder();
			for (int j = 0; j < symbols.length; j++) {
				row.append(j == 0 ? "" : " ").append(symbols[j]).append('=').append(penalties[i][j]);
			}
			description.put("Penalties of " + symbols[i], row.toString());
		}
		return mode.heading(getShortView(mode)) + mode.description(description);
	}

	@Override
	public String toString() {
		return getShortView(ToStringMode.ASCII) + " (insertion " + insertionStartCost + "+" + insertionCost
				+ "k, deletion " + deletionStartCost + "+" + deletionCost + "k, symbols " + alphabet + ")";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// getClass rather than instanceof, so a subclass instance never equals a GenericScore;
		// deepEquals compares the matrix cell by cell.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final GenericScore that = (GenericScore) o;
		return insertionCost == that.insertionCost && insertionStartCost == that.insertionStartCost
				&& deletionCost == that.deletionCost && deletionStartCost == that.deletionStartCost
				&& alphabet.equals(that.alphabet) && Arrays.deepEquals(penalties, that.penalties);
	}

	@Override
	public int hashCode() {
		int result = alphabet.hashCode();
		result = 31 * result + insertionCost;
		result = 31 * result + insertionStartCost;
		result = 31 * result + deletionCost;
		result = 31 * result + deletionStartCost;
		// deepHashCode hashes the rows' contents, matching deepEquals in equals.
		result = 31 * result + Arrays.deepHashCode(penalties);
		return result;
	}
}
