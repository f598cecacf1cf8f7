package de.valvaza.cs.agak.jaguc.backend.clustering;

import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.backend.Task;
import de.valvaza.cs.agak.jaguc.data.MutableSampleRun;

/**
 * Clusters the sequences of an aligner.
 */
public interface Clusterer extends Task {
	/**
	 * Clusters for the run's clustering parameters and sets the run's clusters.
	 */
	void cluster(MutableSampleRun sampleRun) throws BackendException;
}
