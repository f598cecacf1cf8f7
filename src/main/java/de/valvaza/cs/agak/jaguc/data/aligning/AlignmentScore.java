package de.valvaza.cs.agak.jaguc.data.aligning;

import de.valvaza.cs.agak.jaguc.Viewable;
import de.valvaza.cs.agak.jaguc.data.Alphabet;

import java.io.Serializable;

/**
 * The costs of aligning two sequences: a penalty per pair of symbols (0 for a perfect match) and
 * affine gap costs, where a gap of length k costs its start cost plus k times its extension cost.
 * An insertion is a symbol of the second sequence set against a gap, a deletion a symbol of the
 * first one. Costs are counted in the unit of one differing position, since the aligners turn
 * them into a similarity relative to the sequence length.
 */
public interface AlignmentScore extends Viewable, Serializable {
	/** The cost of opening an insertion, added once per insertion gap. */
	short getInsertionStartCost();

	/** The cost of every inserted symbol. */
	short getInsertionCost();

	/** The cost of opening a deletion, added once per deletion gap. */
	short getDeletionStartCost();

	/** The cost of every deleted symbol. */
	short getDeletionCost();

	/**
	 * The penalty for aligning symbol {@code from} of the first sequence to symbol {@code to} of
	 * the second.
	 *
	 * @throws IllegalArgumentException if one of the symbols is not scored
	 */
	short getPenalty(char from, char to);

	/**
	 * Tells whether aligning a to b costs the same as aligning b to a: the penalties are
	 * symmetric and insertions cost as much as deletions.
	 */
	boolean isSymmetric();

	/** Tells whether every symbol of the alphabet is scored. */
	boolean isCompatible(Alphabet alphabet);
}
