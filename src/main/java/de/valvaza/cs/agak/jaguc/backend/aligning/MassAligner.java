package de.valvaza.cs.agak.jaguc.backend.aligning;

import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.backend.Task;
import de.valvaza.cs.agak.jaguc.data.InputSequence;

import java.util.List;

/**
 * Gives the pairwise similarities of a list of sequences as the lower triangle of the n x n
 * similarity matrix: row {@code i} holds the similarities of sequence {@code i} to the sequences
 * {@code 0..i-1}. Values lie in 0..10000 (percent times 100).
 */
public interface MassAligner extends Task {
	/**
	 * Returns the whole lower triangle, {@code matrix[i]} having length {@code i}. The caller may
	 * change the returned matrix.
	 */
	short[][] getSimilaritiesMatrix() throws BackendException;

	/**
	 * Returns the next row: rows are handed out from {@code n-1} down to {@code 0} (of length 0),
	 * then {@code null}.
	 */
	short[] getNextSimilaritiesMatrixRow() throws BackendException;

	/** Passes over the next {@code rows} rows without handing them out. */
	void skipRows(int rows);

	/** The sequences the rows and columns stand for, in matrix order. */
	List<InputSequence> getSequences() throws BackendException;
}
