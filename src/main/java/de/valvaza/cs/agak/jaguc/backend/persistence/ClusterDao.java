package de.valvaza.cs.agak.jaguc.backend.persistence;

import de.valvaza.cs.agak.jaguc.data.Cluster;
import de.valvaza.cs.agak.jaguc.data.MutableBlastHitCluster;
import de.valvaza.cs.agak.jaguc.data.MutableCluster;
import de.valvaza.cs.agak.jaguc.data.SampleRun;

import java.util.List;
import java.util.Set;

/**
 * Stores the clusters of a sample run with their BLAST hits. Which sequences
 * belong to a cluster is stored by {@link InputSequenceDao#storeAssignmentOfSequencesToCluster(SampleRun)}.
 */
public interface ClusterDao {

	/**
	 * @return the run's clusters ordered by clusterId, each with its BLAST hits but without its
	 *         sequences (see {@link #getInternalIds(Cluster)})
	 */
	public List<? extends MutableCluster> getClusters( SampleRun sampleRun );

	/** @return the internalIds of the sequences assigned to the cluster */
	public Set<Integer> getInternalIds( Cluster cluster );

	/** Inserts the clusters, which belong to an already stored run and carry their clusterIds. */
	public void insertClusters( List<? extends MutableCluster> clusters );

	/** Writes the BLAST hits the clusters hold now. */
	public void storeNewBlastHitInformation( List<? extends MutableBlastHitCluster> clusters );
}
