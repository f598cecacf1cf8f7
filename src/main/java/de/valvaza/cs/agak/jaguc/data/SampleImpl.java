/*
 * Holds one sample's row values with its loaded sequences and runs, and renders them for display.
 * Neither list field ever holds null: both start empty and their setters turn null into an empty
 * list, so getView and callers can call size and iterate without checks. Sequences are kept as a
 * read-only view over the list passed in, while runs are copied into a new list, so only the runs
 * are detached from the caller's list.
 */
package de.valvaza.cs.agak.jaguc.data;

import de.valvaza.cs.agak.jaguc.data.stringize.ToStringMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * A {@link MutableSample}; a bean mapped on the columns of the sample table
 * (sampleId, name, description, created, checksum). A new sample is created now and has no
 * sequences and runs. Samples are equal when their ids are.
 */
public class SampleImpl implements MutableSample {

	/**
	 * Stays 0 until setSampleId is called; equals and hashCode use this value alone.
	 */
	private int								sampleId;
	private String							name;
	private String							description;
	/**
	 * Set when the object is constructed, so a sample filled by the DAOs carries its construction
	 * time until setCreated replaces it.
	 */
	private DateTime						created		= new DateTime();
	private String							checksum;
	private List<InputSequence>				sequences	= Collections.emptyList();
	private List<? extends MutableSampleRun>	sampleRuns	= Collections.emptyList();

	public SampleImpl() {
	}

	public int getSampleId() {
		return sampleId;
	}

	public void setSampleId( int sampleId ) {
		this.sampleId = sampleId;
	}

	public String getName() {
		return name;
	}

	public void setName( String name ) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription( String description ) {
		this.description = description;
	}

	public DateTime getCreated() {
		return created;
	}

	public void setCreated( DateTime created ) {
		this.created = created;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum( String checksum ) {
		this.checksum = checksum;
	}

	/** {@inheritDoc} The list cannot be changed through this view. */
	public List<InputSequence> getSequences() {
		return sequences;
	}

	/**
	 * Wraps without copying: later changes to the passed list still show through getSequences.
	 */
	public void setSequences( List<? extends InputSequence> sequences ) {
		// the view keeps random access, which the DAOs rely on
		this.sequences = sequences == null ? Collections.<InputSequence>emptyList()
				: Collections.<InputSequence>unmodifiableList( sequences );
	}

	public List<? extends SampleRun> getSampleRuns() {
		return sampleRuns;
	}

	public void setSampleRuns( List<? extends MutableSampleRun> sampleRuns ) {
		// Copied, so adding to or removing from the caller's list afterwards leaves this sample's
		// runs unchanged.
		this.sampleRuns = sampleRuns == null ? Collections.<MutableSampleRun>emptyList()
				: new ArrayList<MutableSampleRun>( sampleRuns );
	}

	/** {@inheritDoc} */
	public String getShortView( ToStringMode mode ) {
		return mode.strong( String.valueOf( name ) );
	}

	/** {@inheritDoc} */
	public String getView( ToStringMode mode ) {
		// Entries keep insertion order; Description is left out when null or empty, and File
		// checksum when null.
		final Map<String, Object> map = new LinkedHashMap<String, Object>( 9 );
		map.put( "ID", sampleId );
		if ( description != null && description.length() > 0 ) {
			map.put( "Description", description );
		}
		map.put( "Created", created == null ? "" : created.toString( "yyyy-MM-dd HH:mm" ) );
		map.put( "Unique sequences", sequences.size() );
		// Sums each unique sequence's count: two unique sequences seen 3 and 5 times give Unique
		// sequences 2 and All sequences 8.
		int all = 0;
		for ( InputSequence seq : sequences ) {
			all += seq.getCount();
		}
		map.put( "All sequences", all );
		map.put( "Analysis runs", sampleRuns.size() );
		if ( checksum != null ) {
			map.put( "File checksum", checksum );
		}
		return mode.heading( "Sample " + name ) + mode.description( map );
	}

	@Override
	public boolean equals( Object o ) {
		// Any Sample implementation with the same id is equal, whatever its name or content;
		// hashCode returns the id, so equal samples hash alike.
		return this == o || (o instanceof Sample && ((Sample) o).getSampleId() == sampleId);
	}

	@Override
	public int hashCode() {
		return sampleId;
	}

	@Override
	public String toString() {
		return name + " (ID " + sampleId + ")";
	}
}
