package de.valvaza.cs.agak.jaguc.backend.clustering;

import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.backend.aligning.MassAligner;
import de.valvaza.cs.agak.jaguc.backend.clustering.upgma.RamClustererOpt;

import org.apache.log4j.Logger;

/**
 * Creates the {@link Clusterer} of a chosen {@link Clusterers} kind.
 */
public final class ClustererFactory {

	private static final Logger logger = Logger.getLogger(ClustererFactory.class);

	private ClustererFactory() {
	}

	/**
	 * @param kind the clustering method
	 * @param aligner gives the sequences and, to the UPGMA clusterers, their similarities
	 * @param tempFolder a folder for temporary files; the clusterers made here work in memory and
	 *        need none
	 * @param maxSimilarity the highest similarity (10000 = 100%); the join-all dummy joins at it, so
	 *        its single cluster holds for every threshold
	 * @throws BackendException if the sequences cannot be read, or the similarity matrix would not
	 *         fit into memory
	 */
	public static Clusterer createClusterer(Clusterers kind, MassAligner aligner, String tempFolder, short maxSimilarity)
			throws BackendException {
		if (kind == Clusterers.DUMMY_CLUSTERER_JOIN_ALL) {
			return new DummyClusterer(aligner, true, maxSimilarity);
		}
		if (kind == Clusterers.DUMMY_CLUSTERER_ONE_PER_UNIQUE) {
			return new DummyClusterer(aligner, false, maxSimilarity);
		}
		final int numberOfSequences = aligner.getSequences().size();
		if (!RamClustererOpt.enoughRam(numberOfSequences)) {
			throw new BackendException("Not enough memory to cluster " + numberOfSequences
					+ " sequences: the similarity matrix needs about "
					+ ((2L * numberOfSequences * numberOfSequences) >> 20) + " MB.");
		}
		logger.info("<createClusterer>\t" + kind + " for " + numberOfSequences + " sequences");
		return new RamClustererOpt(aligner, kind.getSimilarityUpdater());
	}
}
