package de.valvaza.cs.agak.jaguc.backend.aligning.preprocessing;

import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.backend.Task;
import de.valvaza.cs.agak.jaguc.data.Alphabet;
import de.valvaza.cs.agak.jaguc.data.InputSequence;

import java.util.List;

/**
 * Reads sequences from a source and prepares them for a {@link
 * de.valvaza.cs.agak.jaguc.backend.aligning.MassAligner}. The source is read once, on the first
 * call of either getter.
 */
public interface Preprocessor extends Task {
	/** The alphabet the sequences are written over. */
	Alphabet getAlphabet();

	/** The sequences of the source, in source order. */
	List<InputSequence> getSequences() throws BackendException;

	/**
	 * The sequences in the same order, each as the indices of its symbols in
	 * {@code getAlphabet().getAlphabet()}.
	 */
	List<byte[]> getSymbolIndices() throws BackendException;
}
