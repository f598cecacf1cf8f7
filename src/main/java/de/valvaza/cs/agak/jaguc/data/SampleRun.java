package de.valvaza.cs.agak.jaguc.data;

import de.valvaza.cs.agak.jaguc.Viewable;
import de.valvaza.cs.agak.jaguc.backend.clustering.Clusterers;
import de.valvaza.cs.agak.jaguc.backend.clustering.ClusteringParameters;
import de.valvaza.cs.agak.jaguc.backend.evaluation.BlastLookupParameters;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.SequenceFilter;
import de.valvaza.cs.agak.jaguc.data.aligning.AlignmentScore;

import java.util.List;

import org.joda.time.DateTime;

/**
 * One analysis of a sample: the filter, score and clustering used, the resulting clusters and the
 * parameters of the BLAST lookup of their representatives (null if none was made).
 */
public interface SampleRun extends Viewable {

	/** @return the id of the run, unique within its sample */
	int getSampleRunId();

	/** @return the id of the run's sample */
	int getSampleId();

	Sample getSample();

	/** @return when the run was made or last looked up with BLAST */
	DateTime getDate();

	Clusterers getClusteringMethod();

	ClusteringParameters getClusteringParameters();

	AlignmentScore getAlignmentScore();

	SequenceFilter getFilter();

	BlastLookupParameters getBlastLookupParameters();

	/** @return whether the run's filter cuts barcodes off the sequences */
	boolean isUsingBarcodes();

	/** @return the clusters of this run; empty when not clustered or not loaded */
	List<? extends MutableBlastHitCluster> getClusters();
}
