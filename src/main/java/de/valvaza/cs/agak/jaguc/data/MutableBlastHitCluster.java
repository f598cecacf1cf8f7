package de.valvaza.cs.agak.jaguc.data;

/**
 * A {@link Cluster} that takes the BLAST hits of its representative.
 */
public interface MutableBlastHitCluster extends Cluster {

	/** Keeps the hit under its type, replacing an older hit of that type. */
	void storeBlastHit( BlastHit hit );

	/** @return the run of the cluster, or null for a cluster without run */
	MutableBlastParamsSampleRun getSampleRun();
}
