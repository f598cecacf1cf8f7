package de.valvaza.cs.agak.jaguc.backend.persistence;

import de.valvaza.cs.agak.jaguc.data.MutableCluster;
import de.valvaza.cs.agak.jaguc.data.MutableSampleRun;
import de.valvaza.cs.agak.jaguc.data.Sample;
import de.valvaza.cs.agak.jaguc.data.SampleRun;

import java.util.List;

/**
 * Runs belong to a sample, and the sample's ID is part of a run's key.
 */
public interface SampleRunDao {

	public List<? extends MutableSampleRun> getSampleRuns( Sample sample );

	/**
	 * Both the sample and the run ID are needed to identify a run.
	 */
	public MutableSampleRun getSampleRun( Sample sample, int sampleRunId );

	/** Save a clustered SampleRun. Also stores {@link Cluster}s and assigns {@link InputSequence}s to them. */
	public void insertSampleRunIncludingClusters(MutableSampleRun sampleRun,
			List<? extends MutableCluster> clusters );

	/** Save a Samplerun, throw away everything related to clustering. Just use params & filter &
	 *  the sampleId as part of the sampleRunID. */
	public void insertSampleRun( MutableSampleRun sampleRun );

	/** Write new (i.e. RAM-)data for Blast hits to the database. */
	public void storeNewBlastHitInformation( SampleRun sampleRun );

	public void deleteSampleRun( SampleRun sampleRun );

}
