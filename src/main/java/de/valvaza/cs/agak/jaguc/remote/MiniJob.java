/*
 * Contract for one piece of a job: its job id, X and Y coordinates, two sequence lists, alignment
 * score and alphabet.
 */
package de.valvaza.cs.agak.jaguc.remote;

import de.valvaza.cs.agak.jaguc.data.Alphabet;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.aligning.AlignmentScore;

import java.util.List;

public interface MiniJob {
	String jobId();
	int miniJobCoordinatesX();
	int miniJobCoordinatesY();
	List<InputSequence> sequenceA();
	List<InputSequence> sequenceB();
	AlignmentScore alignmentScore();
	Alphabet alphabet();
}
