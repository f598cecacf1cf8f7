/*
 * Plain holder implementing MiniJob. The constructor rejects a null jobId and stores every other
 * argument as given, and each accessor returns its field unchanged. There are no setters, so the
 * references stay as constructed.
 */
package de.valvaza.cs.agak.jaguc.remote;

import de.valvaza.cs.agak.jaguc.data.Alphabet;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.aligning.AlignmentScore;

import java.util.List;

public class MiniJobImpl implements MiniJob {
	
	private String jobId;
	
	private int miniJobCoordinatesX;

	private int miniJobCoordinatesY;
	
	private List<InputSequence> sequenceA;
	
	private List<InputSequence> sequenceB;
	
	private AlignmentScore alignmentScore;
	
	private Alphabet alphabet;
	
	public MiniJobImpl (final String jobId, final int miniJobCoordinatesX, final int miniJobCoordinatesY,
			final List<InputSequence> sequenceA, final List<InputSequence> sequenceB, 
			final AlignmentScore alignmentScore, final Alphabet alphabet) {
		// Only jobId is checked. The coordinates may be any int, and the sequence lists, score and
		// alphabet may be null.
		if (jobId == null) {
			throw new NullPointerException("jobId may not be null.");	
		}
		this.jobId = jobId;
		this.miniJobCoordinatesX = miniJobCoordinatesX;
		this.miniJobCoordinatesY = miniJobCoordinatesY;
		// The lists are stored by reference without copying. Changes the caller makes to them
		// later are therefore visible through sequenceA() and sequenceB().
		this.sequenceA = sequenceA;
		this.sequenceB = sequenceB;
		this.alignmentScore = alignmentScore;
		this.alphabet = alphabet;
	}
	
	@Override
	public String jobId() {
		return jobId;
	}

	@Override
	public int miniJobCoordinatesX() {
		return miniJobCoordinatesX;
	}

	@Override
	public int miniJobCoordinatesY() {
		return miniJobCoordinatesY;
	}

	@Override
	public List<InputSequence> sequenceA() {
		return sequenceA;
	}

	@Override
	public List<InputSequence> sequenceB() {
		return sequenceB;
	}

	@Override
	public AlignmentScore alignmentScore() {
		return alignmentScore;
	}

	@Override
	public Alphabet alphabet() {
		return alphabet;
	}

	@Override
	public String toString() {
		// Prints only the id and coordinates, which keeps the text short even when the sequence
		// lists are large.
		return "MiniJobImpl(" +
				"jobId='" + jobId + '\'' +
				", miniJobCoordinatesX=" + miniJobCoordinatesX +
				", miniJobCoordinatesY=" + miniJobCoordinatesY +
				')';
	}
}
