package de.valvaza.cs.agak.jaguc.data;

import de.valvaza.cs.agak.jaguc.Viewable;

import java.util.List;

import org.joda.time.DateTime;

/**
 * A sample: the unique sequences of one imported file, and the analysis runs made on them.
 * Samples are equal when their ids are.
 */
public interface Sample extends Viewable {

	int getSampleId();

	String getName();

	String getDescription();

	DateTime getCreated();

	/** @return the checksum of the imported file */
	String getChecksum();

	/** @return the unique sequences, index = internal id; empty when not loaded */
	List<InputSequence> getSequences();

	/** @return the runs of this sample; empty when not loaded */
	List<? extends SampleRun> getSampleRuns();
}
