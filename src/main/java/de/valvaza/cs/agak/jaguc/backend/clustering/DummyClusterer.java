package de.valvaza.cs.agak.jaguc.backend.clustering;

import de.valvaza.cs.agak.jaguc.backend.AbstractTask;
import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.backend.aligning.MassAligner;
import de.valvaza.cs.agak.jaguc.backend.clustering.upgma.ClusteringForest;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.MutableSampleRun;

import java.util.List;

/**
 * A clusterer that looks at no similarity: it reads only the aligner's sequences and either joins
 * them all into one cluster or leaves every unique sequence a cluster of its own.
 */
public class DummyClusterer extends AbstractTask implements Clusterer {

	private final MassAligner aligner;
	private final boolean joinAll;
	private final short joiningSimilarity;

	/**
	 * @param joinAll {@code true} for one cluster of everything, {@code false} for one cluster per
	 *        unique sequence
	 * @param joiningSimilarity the similarity all sequences are joined at when joining all; the
	 *        single cluster holds for every threshold up to it
	 */
	public DummyClusterer(MassAligner aligner, boolean joinAll, short joiningSimilarity) {
		this.aligner = aligner;
		this.joinAll = joinAll;
		this.joiningSimilarity = joiningSimilarity;
	}

	@Override
	public void cluster(MutableSampleRun sampleRun) throws BackendException {
		final List<InputSequence> sequences = aligner.getSequences();
		final ClusteringForest forest = new ClusteringForest(sequences);
		if (joinAll) {
			for (int i = 1; i < sequences.size(); i++) {
				forest.mergeClusters(0, i, joiningSimilarity);
			}
		}
		reportProgress("Building clusters", 1, 1);
		sampleRun.setClusters(forest.getClusters(sampleRun));
	}
}
