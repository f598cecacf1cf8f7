package de.valvaza.cs.agak.jaguc.data;

import de.valvaza.cs.agak.jaguc.data.stringize.ToStringMode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An {@link InputSequence}. Sequences are equal when their internal ids, seqIds and strings are;
 * the count, which grows while a file is read, takes no part, and neither does the sample.
 * The sample is not serialized, so a serialized job does not carry it along.
 */
public class InputSequenceImpl implements MutableInputSequence {

	private static final long			serialVersionUID	= 1L;

	/** The next internal id for sequences created without one. */
	private static final AtomicInteger	idCounter			= new AtomicInteger();

	private transient Sample			sample;
	private int							internalId;
	private final String				seqId;
	private final String				string;
	private int							count;
	private final boolean				reversed;
	private final String				barcodeSequence;

	/** A new unique read once: its internal id is the next of the counter, see {@link #resetIdCounter()}. */
	public InputSequenceImpl( Sample sample, String seqId, String seq ) {
		this( sample, idCounter.getAndIncrement(), seqId, seq );
	}

	public InputSequenceImpl( Sample sample, int internalId, String seqId, String seq ) {
		this( sample, internalId, seqId, seq, 1, false );
	}

	public InputSequenceImpl( Sample sample, int internalId, String seqId, String seq, int count,
			boolean reversed ) {
		this( sample, internalId, seqId, seq, count, reversed, null );
	}

	/** @param barcode the barcode cut off the sequence, or null */
	public InputSequenceImpl( Sample sample, int internalId, String seqId, String seq, int count,
			boolean reversed, String barcode ) {
		if ( seq == null ) {
			throw new IllegalArgumentException( "A sequence needs a string" );
		}
		this.sample = sample;
		this.internalId = internalId;
		this.seqId = seqId;
		this.string = seq;
		this.count = count;
		this.reversed = reversed;
		this.barcodeSequence = barcode;
	}

	/** Lets the next sequence created without an internal id get id 0. */
	public static void resetIdCounter() {
		idCounter.set( 0 );
	}

	/**
	 * Changes the internal id, and with it the hash code: take the sequence out of hashed
	 * collections before.
	 */
	public void setInternalId( int internalId ) {
		this.internalId = internalId;
	}

	/** {@inheritDoc} */
	public void incrementCounter() {
		count++;
	}

	public String getString() {
		return string;
	}

	public int getLength() {
		return string.length();
	}

	public String getSeqId() {
		return seqId;
	}

	public int getInternalId() {
		return internalId;
	}

	public int getCount() {
		return count;
	}

	public Sample getSample() {
		return sample;
	}

	public boolean isReversed() {
		return reversed;
	}

	public String getBarcodeSequence() {
		return barcodeSequence;
	}

	/** {@inheritDoc} */
	public String getShortView( ToStringMode mode ) {
		return mode.strong( "#" + internalId ) + " " + seqId + " (" + count + "x)";
	}

	/** {@inheritDoc} */
	public String getView( ToStringMode mode ) {
		final Map<String, Object> description = new LinkedHashMap<String, Object>( 9 );
		description.put( "ID", seqId );
		description.put( "Internal ID", internalId );
		description.put( "Occurrences", count );
		description.put( "Length", string.length() );
		if ( barcodeSequence != null ) {
			description.put( "Barcode", barcodeSequence );
		}
		if ( reversed ) {
			description.put( "Reversed", "yes" );
		}
		return mode.heading( "Sequence " + internalId ) + mode.description( description )
				+ mode.littleHead( "Sequence" ) + string;
	}

	@Override
	public boolean equals( Object o ) {
		if ( this == o ) {
			return true;
		}
		if ( !(o instanceof InputSequence) ) {
			return false;
		}
		final InputSequence other = (InputSequence) o;
		return internalId == other.getInternalId()
				&& (seqId == null ? other.getSeqId() == null : seqId.equals( other.getSeqId() ))
				&& string.equals( other.getString() );
	}

	@Override
	public int hashCode() {
		// follows setInternalId
		return 31 * internalId + (seqId == null ? 0 : seqId.hashCode());
	}

	/** The sequence as a FASTA record. */
	@Override
	public String toString() {
		return ">" + seqId + System.getProperty( "line.separator" ) + string;
	}
}
