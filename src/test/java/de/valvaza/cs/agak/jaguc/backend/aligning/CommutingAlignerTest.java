/*
 * Checks the aligners on small DNA inputs: GlobalAligner's similarity for hand-computed pairs, its
 * bit-vector edit distance against its own alignment cost on random pairs, and the lower triangle
 * that CommutingAligner hands out row by row. Similarities run from 0 to 10000, with 10000 for
 * identical sequences. The helpers build numbered sequences, a scoring with affine gaps, and a
 * CommutingAligner over a DNA-filtered list.
 */
package de.valvaza.cs.agak.jaguc.backend.aligning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.valvaza.cs.agak.jaguc.backend.aligning.transforming.HoppsListGenerator;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.DefaultSequenceFilter;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.ListReader;
import de.valvaza.cs.agak.jaguc.data.Alphabet;
import de.valvaza.cs.agak.jaguc.data.AlphabetImpl;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.InputSequenceImpl;
import de.valvaza.cs.agak.jaguc.data.aligning.AlignmentScore;
import de.valvaza.cs.agak.jaguc.data.aligning.GenericScore;
import de.valvaza.cs.agak.jaguc.data.aligning.IUBScore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CommutingAlignerTest {

	private static final Alphabet DNA = new AlphabetImpl("ACGT");

	/** Unit penalties for mismatches, gaps opening at 2 and extending at 1 per symbol. */
	private static GenericScore affine() {
		short[][] penalties = new short[4][4];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				penalties[i][j] = (short) (i == j ? 0 : 1);
		return new GenericScore((short) 1, (short) 2, (short) 1, (short) 2, DNA, penalties);
	}

	/**
	 * Gives each string the internal id i and the sequence id "s" + i, with no sample.
	 */
	private static List<InputSequence> sequences(String... strings) {
		List<InputSequence> list = new ArrayList<InputSequence>();
		for (int i = 0; i < strings.length; i++)
			list.add(new InputSequenceImpl(null, i, "s" + i, strings[i]));
		return list;
	}

	/**
	 * Wraps the strings in a ListReader filtered to DNA and a HoppsListGenerator, then aligns them
	 * with the given score on the given number of threads.
	 */
	private static CommutingAligner aligner(AlignmentScore score, int threads, String... strings) {
		DefaultSequenceFilter filter = new DefaultSequenceFilter.Builder().withAlphabet(DNA).build();
		return new CommutingAligner(new HoppsListGenerator(DNA, new ListReader(sequences(strings), filter)), score, threads);
	}

	@Test
	public void similaritiesOfKnownPairs() throws Exception {
		GlobalAligner iub = new GlobalAligner(new IUBScore('T'), new AlphabetImpl("ACGTN"));
		// In these pairs the longer sequence has 10 symbols, and each unit of cost takes 1000 from
		// 10000; for example, one substitution gives 10000 - 1000 = 9000.
		assertEquals(10000, iub.similarity("ACGTACGTAC", "ACGTACGTAC"));
		assertEquals(9000, iub.similarity("ACGTACGTAC", "ACGTTCGTAC")); // one substitution in 10
		assertEquals(9000, iub.similarity("ACGTACGTAC", "ACGTACGTC")); // one deletion
		assertEquals(9000, iub.similarity("ACGTACGTC", "ACGTACGTAC")); // and the other way round
		assertEquals(10000, iub.similarity("ACGTNCGTAC", "ACGTACGTAC")); // N matches any base
		assertEquals(0, iub.similarity("AAAA", "CCCCCCCCCC")); // never below 0

		GlobalAligner gotoh = new GlobalAligner(affine(), DNA);
		// a gap of 2 costs 2 + 2 * 1, two gaps of 1 cost 2 * (2 + 1)
		assertEquals(6000, gotoh.similarity("AACCGGTTAC", "AACCTTAC"));
		// Dropping one A near the front and one T near the end leaves two gaps of 1, so the result
		// is 10000 - 6 * 1000.
		assertEquals(4000, gotoh.similarity("AACCGGTTAC", "ACCGGTAC"));
		// one substitution is cheaper than a gap
		assertEquals(9000, gotoh.similarity("AACCGGTTAC", "AACCGTTTAC"));
	}

	@Test
	public void bitVectorEditDistanceAgreesWithGotoh() throws Exception {
		GlobalAligner iub = new GlobalAligner(new IUBScore('T'), new AlphabetImpl("ACGTRN"));
		java.util.Random random = new java.util.Random(7);
		// The lengths include 0 and 1 and values on either side of 64 and 128; the fixed seed
		// gives the same 200 pairs on every run.
		int[] lengths = { 0, 1, 5, 63, 64, 65, 127, 128, 130, 200 };
		for (int round = 0; round < 200; round++) {
			byte[][] pair = new byte[2][];
			for (int k = 0; k < 2; k++) {
				pair[k] = new byte[lengths[random.nextInt(lengths.length)]];
				for (int i = 0; i < pair[k].length; i++) // mostly A C G T, a few R and N
					pair[k][i] = (byte) (random.nextInt(20) == 0 ? 4 + random.nextInt(2) : random.nextInt(4));
			}
			// The match masks come from the first sequence and editDistance walks the second
			// against them; the result must equal the full alignment cost.
			assertEquals(iub.cost(pair[0], pair[1]), iub.editDistance(iub.matchMasks(pair[0]), pair[0].length, pair[1]));
		}
	}

	@Test
	public void rowsFormTheSymmetricLowerTriangleComputedLazily() throws Exception {
		final AtomicInteger penaltyLookups = new AtomicInteger();
		// Counts every penalty lookup, so the test can tell whether any alignment has run yet.
		GenericScore counting = new GenericScore((short) 1, (short) 0, (short) 1, (short) 0, DNA, new short[][] {
				{ 0, 1, 1, 1 }, { 1, 0, 1, 1 }, { 1, 1, 0, 1 }, { 1, 1, 1, 0 } }) {
			@Override
			public short getPenalty(char from, char to) {
				penaltyLookups.incrementAndGet();
				return super.getPenalty(from, to);
			}
		};
		String[] strings = { "ACGTACGTAC", "ACGTTCGTAC", "ACGTACGTC", "TTTTACGTAC", "ACG", "GGGGGGGGGG" };
		CommutingAligner aligner = aligner(counting, 2, strings);
		assertEquals(6, aligner.getSequences().size());
		assertEquals("nothing is aligned before rows are asked for", 0, penaltyLookups.get());

		GlobalAligner single = new GlobalAligner(counting, DNA);
		// Rows come from the last sequence down: the first call gives row 5 with 5 entries, the
		// last gives row 0 with none, and the next call gives null.
		for (int i = strings.length - 1; i >= 0; i--) {
			short[] row = aligner.getNextSimilaritiesMatrixRow();
			assertEquals(i, row.length);
			for (int j = 0; j < i; j++) {
				assertEquals(single.similarity(strings[i], strings[j]), row[j]);
				// Each entry must equal what a single GlobalAligner gives in both orders of the
				// pair.
				assertEquals(row[j], single.similarity(strings[j], strings[i]));
			}
		}
		assertNull(aligner.getNextSimilaritiesMatrixRow());

		// the whole matrix is computed anew and agrees with the rows
		short[][] matrix = aligner.getSimilaritiesMatrix();
		assertEquals(6, matrix.length);
		// ACGTTCGTAC differs from ACGTACGTAC by one substitution, which costs 1 in 10.
		assertEquals(10000 - 1000, matrix[1][0]);
		assertEquals(9000, matrix[2][0]);
	}
}
