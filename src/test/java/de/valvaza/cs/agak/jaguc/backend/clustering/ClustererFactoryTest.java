/*
 * Runs the clusterers that ClustererFactory builds on a fixed four-sequence similarity matrix and
 * checks the clusters each cut produces. FixedAligner supplies the matrix and sequences with
 * counts 1 to 4. cluster() runs a fresh SampleRunImpl at one threshold and renders its clusters as
 * sorted id sets, so each result is a single comparable string.
 */
package de.valvaza.cs.agak.jaguc.backend.clustering;

import static org.junit.Assert.assertEquals;

import de.valvaza.cs.agak.jaguc.backend.AbstractTask;
import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.backend.aligning.MassAligner;
import de.valvaza.cs.agak.jaguc.backend.clustering.upgma.RamClustererOpt;
import de.valvaza.cs.agak.jaguc.data.Cluster;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.InputSequenceImpl;
import de.valvaza.cs.agak.jaguc.data.SampleRunImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.junit.Test;

public class ClustererFactoryTest {

	/**
	 * s0 and s1 are close; s2 is 90.00% from s0 and 94.00% from s1, so the family {s0, s1} meets s2
	 * at 92.00% (average), 90.00% (minimum) or 94.00% (maximum); s3 is far from all.
	 */
	private static final short[][] MATRIX = { {}, { 9800 }, { 9000, 9400 }, { 5000, 5000, 5000 } };

	/** Hands out a copy of MATRIX, or fails if it has none. */
	private static final class FixedAligner extends AbstractTask implements MassAligner {
		/**
		 * When false, getSimilaritiesMatrix throws, so a passing run shows the clusterer never
		 * asked for the matrix.
		 */
		private final boolean withMatrix;

		FixedAligner(boolean withMatrix) {
			this.withMatrix = withMatrix;
		}

		@Override
		public short[][] getSimilaritiesMatrix() throws BackendException {
			if (!withMatrix)
				throw new BackendException("no similarities here");
			// Each call copies the rows, so nothing done to a returned matrix reaches MATRIX or
			// later calls.
			short[][] copy = new short[MATRIX.length][];
			for (int i = 0; i < copy.length; i++)
				copy[i] = MATRIX[i].clone();
			return copy;
		}

		@Override
		public short[] getNextSimilaritiesMatrixRow() throws BackendException {
			throw new BackendException("rows are not used by the clusterers");
		}

		@Override
		public void skipRows(int rows) {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<InputSequence> getSequences() {
			List<InputSequence> sequences = new ArrayList<InputSequence>();
			for (int i = 0; i < MATRIX.length; i++)
				sequences.add(new InputSequenceImpl(null, i, "s" + i, "ACGT", i + 1, false));
			return sequences;
		}
	}

	/** The clusters as sorted sets of sequence ids, e.g. "[[s0, s1], [s2], [s3]]" */
	private static String cluster(Clusterer clusterer, Clusterers kind, int threshold) throws BackendException {
		SampleRunImpl run = new SampleRunImpl(null, new DateTime(), kind, new UPGMAParametersImpl((short) threshold),
				null, null);
		clusterer.cluster(run);
		// Sorting at both levels makes the string independent of the order in which clusters and
		// members come out.
		Set<String> clusters = new TreeSet<String>();
		int all = 0;
		for (Cluster cluster : run.getClusters()) {
			Set<String> ids = new TreeSet<String>();
			for (InputSequence sequence : cluster.getSequences())
				ids.add(sequence.getSeqId());
			clusters.add(ids.toString());
			all += cluster.getNumberOfAllSequences();
		}
		assertEquals("every sequence lands in exactly one cluster", 1 + 2 + 3 + 4, all);
		return clusters.toString();
	}

	/**
	 * Builds one clusterer and cuts it first at 9300 and then at 9100, so the second cut must not
	 * depend on state left by the first.
	 */
	private static void assertCuts(Clusterers kind, String at9300, String at9100) throws BackendException {
		Clusterer clusterer = ClustererFactory.createClusterer(kind, new FixedAligner(true), "/tmp/", (short) 10000);
		// one clusterer serves several thresholds, as in the analysis panel
		assertEquals(kind + " at 93%", at9300, cluster(clusterer, kind, 9300));
		assertEquals(kind + " at 91%", at9100, cluster(clusterer, kind, 9100));
	}

	@Test
	public void upgmaCutsPerSimilarityUpdater() throws Exception {
		// The average of 9200 lies below 9300 but above 9100, so s2 joins only at 91%. The minimum
		// of 9000 stays below both thresholds and the maximum of 9400 above both; s3, at 5000,
		// always stays alone.
		assertCuts(Clusterers.UPGMA_AVERAGE, "[[s0, s1], [s2], [s3]]", "[[s0, s1, s2], [s3]]");
		assertCuts(Clusterers.UPGMA_MINIMUM, "[[s0, s1], [s2], [s3]]", "[[s0, s1], [s2], [s3]]");
		assertCuts(Clusterers.UPGMA_MAXIMUM, "[[s0, s1, s2], [s3]]", "[[s0, s1, s2], [s3]]");
	}

	@Test
	public void upgmaRecordsTheThresholdOfEveryMerge() throws Exception {
		// {s0, s1} meets s2 at (9400 * 2 + 9000 * 1) / 3; the last two merges come from the cache
		RamClustererOpt clusterer = (RamClustererOpt) ClustererFactory.createClusterer(Clusterers.UPGMA_AVERAGE,
				new FixedAligner(true), "/tmp/", (short) 10000);
		// (18800 + 9000) / 3 = 9266.67, which the list holds as 9266; the last merge, with s3, is
		// at 5000.
		assertEquals(Arrays.asList((short) 9800, (short) 9266, (short) 5000), clusterer.getThresholdsList());
	}

	@Test
	public void dummyClusterersNeedNoSimilarities() throws Exception {
		// FixedAligner(false) throws on any request for the matrix, so these runs pass only if
		// neither dummy clusterer asks for it.
		Clusterers joinAll = Clusterers.DUMMY_CLUSTERER_JOIN_ALL;
		Clusterers perUnique = Clusterers.DUMMY_CLUSTERER_ONE_PER_UNIQUE;
		assertEquals("[[s0, s1, s2, s3]]", cluster(
				ClustererFactory.createClusterer(joinAll, new FixedAligner(false), "/tmp/", (short) 10000), joinAll, 0));
		assertEquals("[[s0], [s1], [s2], [s3]]", cluster(
				ClustererFactory.createClusterer(perUnique, new FixedAligner(false), "/tmp/", (short) 10000), perUnique,
				10000));
	}
}
