package de.valvaza.cs.agak.jaguc.data;

import java.io.Serializable;

/**
 * A unique sequence of a sample. Identical reads of a sample are kept once, with their number in
 * {@link #getCount()}.
 */
public interface InputSequence extends Sequence, Serializable {

	/** @return the FASTA id (header line without '&gt;') of the first occurrence */
	String getSeqId();

	/** @return the id of the unique within its sample, 0 .. n-1 in reading order */
	int getInternalId();

	/** @return how often this sequence occurred in the sample */
	int getCount();

	/** @return the sample this sequence belongs to; null for free sequences or after deserialization */
	Sample getSample();

	/** @return whether the string is the reversal of the sequence read */
	boolean isReversed();

	/** @return the barcode cut off the sequence, or null when there is none */
	String getBarcodeSequence();
}
