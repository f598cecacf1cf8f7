package de.valvaza.cs.agak.jaguc.data;

import java.util.List;

/**
 * A {@link Sample} that the DAOs and the import fill in.
 */
public interface MutableSample extends Sample {

	void setSampleId( int sampleId );

	void setChecksum( String checksum );

	void setSequences( List<? extends InputSequence> sequences );

	void setSampleRuns( List<? extends MutableSampleRun> sampleRuns );
}
