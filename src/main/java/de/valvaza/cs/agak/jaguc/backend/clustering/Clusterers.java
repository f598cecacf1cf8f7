package de.valvaza.cs.agak.jaguc.backend.clustering;

import de.valvaza.cs.agak.jaguc.backend.clustering.upgma.SimilarityUpdater;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The clustering methods a user can choose, shown by {@link #toString()}. The UPGMA variants
 * differ in how the similarity of a merged cluster is computed; the dummy clusterers need no
 * similarities at all.
 */
public enum Clusterers {
	UPGMA_AVERAGE("UPGMA (average similarity)", SimilarityUpdater.AVERAGE),
	UPGMA_MINIMUM("UPGMA (minimal similarity)", SimilarityUpdater.MINIMUM),
	UPGMA_MAXIMUM("UPGMA (maximal similarity)", SimilarityUpdater.MAXIMUM),
	/** Puts all sequences into one cluster (threshold 0). */
	DUMMY_CLUSTERER_JOIN_ALL("No clustering: one cluster of all sequences", null),
	/** Puts every unique sequence into a cluster of its own (threshold 100). */
	DUMMY_CLUSTERER_ONE_PER_UNIQUE("No clustering: one cluster per unique sequence", null);

	/** The clusterers that do not look at similarities. */
	public static final Set<Clusterers> DUMMY_CLUSTERERS = Collections.unmodifiableSet(EnumSet.of(
			DUMMY_CLUSTERER_JOIN_ALL, DUMMY_CLUSTERER_ONE_PER_UNIQUE));

	private final String name;
	private final SimilarityUpdater similarityUpdater;

	private Clusterers(String name, SimilarityUpdater similarityUpdater) {
		this.name = name;
		this.similarityUpdater = similarityUpdater;
	}

	/**
	 * The way merged similarities are updated, or {@code null} for a dummy clusterer.
	 */
	public SimilarityUpdater getSimilarityUpdater() {
		return similarityUpdater;
	}

	@Override
	public String toString() {
		return name;
	}
}
