package de.valvaza.cs.agak.jaguc.backend.aligning;

import de.valvaza.cs.agak.jaguc.data.Alphabet;
import de.valvaza.cs.agak.jaguc.data.aligning.AlignmentScore;

import java.util.Arrays;

/**
 * Computes the similarity of two sequences by a global alignment with affine gaps (a gap of
 * length k costs its start cost plus k times its extension cost; substitutions cost the score's
 * penalty). The cheapest alignment's cost becomes the similarity
 * {@code 10000 * (1 - cost / max(|a|, |b|))}, at least 0; identical sequences give 10000.
 * <p>
 * The penalties are looked up once per pair of alphabet symbols, so sequences are handed in as
 * symbol indices into the alphabet. A unit-cost score (every gap symbol costs 1, opening a gap
 * nothing, every penalty is 0 or 1, as the IUB score) makes the cost an edit distance, which is
 * computed 64 rows at a time with Myers' bit-vector algorithm in Hyyrö's block form; any other
 * score takes Gotoh's algorithm. An instance keeps no state between calls and may be shared by
 * threads.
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
	/** Whether the cost is a unit-cost edit distance, see the class comment. */
	private final boolean unitCost;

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
		boolean unit = insertionStart == 0 && deletionStart == 0 && insertionExtension == 1 && deletionExtension == 1;
		for (int[] row : penalties) {
			for (int penalty : row) {
				unit = unit && (penalty == 0 || penalty == 1);
			}
		}
		unitCost = unit;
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
		return similarity(a, unitCost ? matchMasks(a) : null, b);
	}

	/**
	 * The same as {@link #similarity(byte[], byte[])}, with the match masks of {@code a} made once
	 * for many {@code b}.
	 *
	 * @param masksOfA {@link #matchMasks(byte[]) matchMasks(a)}
	 */
	short similarity(byte[] a, long[][] masksOfA, byte[] b) {
		final int longer = Math.max(a.length, b.length);
		if (longer == 0) {
			return 10000;
		}
		final int cost = unitCost ? editDistance(masksOfA, a.length, b) : cost(a, b);
		final double similarity = 10000.0 * (1.0 - ((double) cost / longer));
		return (short) Math.max(0L, Math.round(similarity));
	}

	/**
	 * For a unit-cost score: {@code masks[c][k]} has bit r set where symbol {@code 64k + r} of the
	 * sequence matches symbol c (penalty 0); {@code null} for any other score.
	 */
	long[][] matchMasks(byte[] sequence) {
		if (!unitCost) {
			return null;
		}
		final long[][] masks = new long[symbols.length][(sequence.length + 63) >>> 6];
		for (int r = 0; r < sequence.length; r++) {
			final int[] penaltiesOfSymbol = penalties[sequence[r]];
			for (int c = 0; c < symbols.length; c++) {
				if (penaltiesOfSymbol[c] == 0) {
					masks[c][r >>> 6] |= 1L << (r & 63);
				}
			}
		}
		return masks;
	}

	/**
	 * The unit-cost edit distance of a (length m, given by its match masks) to b. The columns of b
	 * are processed one at a time; each block holds the vertical differences (+1: bit in plus, -1:
	 * bit in minus) of 64 rows and passes the horizontal difference at its last row on to the
	 * next block. The last block is padded up to 64 rows, whose differences are taken back at the
	 * end.
	 */
	int editDistance(long[][] masksOfA, int m, byte[] b) {
		if (m == 0) {
			return b.length;
		}
		final int blocks = masksOfA[0].length;
		final long[] plus = new long[blocks];
		final long[] minus = new long[blocks];
		Arrays.fill(plus, -1L);
		int score = 64 * blocks;
		for (byte symbol : b) {
			final long[] masks = masksOfA[symbol];
			int carry = 1;
			for (int k = 0; k < blocks; k++) {
				final long carryIsMinus = (carry >> 2) & 1L;
				final long pv = plus[k];
				final long mv = minus[k];
				long eq = masks[k];
				final long xv = eq | mv;
				eq |= carryIsMinus;
				final long xh = (((eq & pv) + pv) ^ pv) | eq;
				long ph = mv | ~(xh | pv);
				long mh = pv & xh;
				final int out = (int) (ph >>> 63) - (int) (mh >>> 63);
				ph = (ph << 1) | ((carry + 1) >> 1);
				mh = (mh << 1) | carryIsMinus;
				plus[k] = mh | ~(xv | ph);
				minus[k] = ph & xv;
				carry = out;
			}
			score += carry;
		}
		final int used = m - (64 * (blocks - 1));
		if (used < 64) {
			final long padding = -1L << used;
			score -= Long.bitCount(plus[blocks - 1] & padding) - Long.bitCount(minus[blocks - 1] & padding);
		}
		return score;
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
