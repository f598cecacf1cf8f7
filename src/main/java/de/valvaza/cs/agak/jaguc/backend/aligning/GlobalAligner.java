package de.valvaza.cs.agak.jaguc.backend.aligning;

import de.valvaza.cs.agak.jaguc.data.Alphabet;
import de.valvaza.cs.agak.jaguc.data.aligning.AlignmentScore;

/**
 * Computes the similarity of two sequences by a global alignment with affine gaps (a gap of
 * length k costs its start cost plus k times its extension cost; substitutions cost the score's
 * penalty). The cheapest alignment's cost becomes the similarity
 * {@code 10000 * (1 - cost / max(|a|, |b|))}, at least 0; identical sequences give 10000.
 * <p>
 * The penalties are looked up once per pair of alphabet symbols, so sequences are handed in as
 * symbol indices into the alphabet. An instance keeps no state between calls and may be shared
 * by threads.
 */
public final class GlobalAligner {

	/** Larger than any cost of a real alignment, but safe against overflow when added to. */
	private static final int INFINITY = Integer.MAX_VALUE / 4;

	private final char[] symbols;
	private final int[][] penalties;
	private final int insertionStart;
	private final int insertionExtension;
	private final int deletionStart;
	private final int deletionExtension;

	/**
	 * @throws IllegalArgumentException if the score does not cover the alphabet
	 */
	public GlobalAligner(AlignmentScore score, Alphabet alphabet) {
		if (!score.isCompatible(alphabet)) {
			throw new IllegalArgumentException("The alignment score does not cover the alphabet " + alphabet);
		}
		symbols = alphabet.getAlphabet().clone();
		penalties = new int[symbols.length][symbols.length];
		for (int i = 0; i < symbols.length; i++) {
			for (int j = 0; j < symbols.length; j++) {
				penalties[i][j] = score.getPenalty(symbols[i], symbols[j]);
			}
		}
		insertionStart = score.getInsertionStartCost();
		insertionExtension = score.getInsertionCost();
		deletionStart = score.getDeletionStartCost();
		deletionExtension = score.getDeletionCost();
	}

	/**
	 * Turns a sequence into the indices of its symbols in the alphabet.
	 *
	 * @throws IllegalArgumentException if a symbol is not in the alphabet
	 */
	public byte[] encode(String sequence) {
		final byte[] indices = new byte[sequence.length()];
		for (int i = 0; i < indices.length; i++) {
			indices[i] = (byte) indexOf(sequence.charAt(i));
		}
		return indices;
	}

	private int indexOf(char symbol) {
		for (int i = 0; i < symbols.length; i++) {
			if (symbols[i] == symbol) {
				return i;
			}
		}
		throw new IllegalArgumentException("Symbol '" + symbol + "' is not in the alphabet " + new String(symbols));
	}

	/**
	 * The similarity of two sequences given as strings over the alphabet.
	 */
	public short similarity(String a, String b) {
		return similarity(encode(a), encode(b));
	}

	/**
	 * The similarity of two sequences given as symbol indices (see {@link #encode(String)}).
	 */
	public short similarity(byte[] a, byte[] b) {
		final int longer = Math.max(a.length, b.length);
		if (longer == 0) {
			return 10000;
		}
		final int cost = cost(a, b);
		final double similarity = 10000.0 * (1.0 - ((double) cost / longer));
		return (short) Math.max(0L, Math.round(similarity));
	}

	/**
	 * The cost of the cheapest global alignment of a to b (Gotoh's algorithm, one row at a time).
	 * {@code best[j]} is the cheapest alignment of a[0..i) to b[0..j); {@code deleting[j]} the
	 * cheapest one ending with a[i-1] set against a gap; {@code inserting} the cheapest one of the
	 * current row ending with b[j-1] set against a gap.
	 */
	int cost(byte[] a, byte[] b) {
		final int m = b.length;
		int[] best = new int[m + 1];
		int[] bestBefore = new int[m + 1];
		final int[] deleting = new int[m + 1];

		best[0] = 0;
		for (int j = 1; j <= m; j++) {
			best[j] = insertionStart + (j * insertionExtension);
			deleting[j] = INFINITY;
		}
		for (int i = 1; i <= a.length; i++) {
			final int[] swap = bestBefore;
			bestBefore = best;
			best = swap;
			final int[] penaltiesOfSymbol = penalties[a[i - 1]];

			best[0] = deletionStart + (i * deletionExtension);
			deleting[0] = best[0];
			int inserting = INFINITY;
			for (int j = 1; j <= m; j++) {
				deleting[j] = Math.min(deleting[j] + deletionExtension,
						bestBefore[j] + deletionStart + deletionExtension);
				inserting = Math.min(inserting + insertionExtension,
						best[j - 1] + insertionStart + insertionExtension);
				final int substituting = bestBefore[j - 1] + penaltiesOfSymbol[b[j - 1]];
				best[j] = Math.min(substituting, Math.min(deleting[j], inserting));
			}
		}
		return best[m];
	}
}
