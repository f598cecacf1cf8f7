package de.valvaza.cs.agak.jaguc.data;

/**
 * An {@link InputSequence} whose count can grow while a file is read.
 */
public interface MutableInputSequence extends InputSequence {

	/** Counts one more occurrence of this sequence. */
	void incrementCounter();
}
