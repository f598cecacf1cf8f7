package de.valvaza.cs.agak.jaguc.backend.persistence;

import de.valvaza.cs.agak.jaguc.data.MutableSample;
import de.valvaza.cs.agak.jaguc.data.Sample;

import java.util.List;

/**
 * Only getSampleIncludingDependencies loads a sample's runs, clusters and sequences; the other
 * getters read the sample row alone.
 */
public interface SampleDao {

	public List<Integer> getSampleIds();

	public List<? extends MutableSample> getSamples();

	public MutableSample getSample( int sampleId );

	/** Returns a Sample for the given ID, including its sample runs, clusters and {@link InputSequence}s.
	 *  Note that this is eager loaded and may take a while. */
	public MutableSample getSampleIncludingDependencies( int sampleId );

	/** Inserts the sample and sets its newly assigned ID. */
	public void insertSample( MutableSample sample );

	/** Writes the current properties of a Sample. */
	public void editSample( Sample sample );

	public void deleteSample( int sampleId );

}
