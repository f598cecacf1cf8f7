package de.valvaza.cs.agak.jaguc.data;

import java.util.List;

/**
 * A {@link SampleRun} that the clusterers and DAOs fill in.
 */
public interface MutableSampleRun extends MutableBlastParamsSampleRun {

	void setSample( Sample sample );

	void setSampleRunId( int sampleRunId );

	void setClusters( List<? extends MutableCluster> clusters );

	@Override
	List<? extends MutableCluster> getClusters();
}
