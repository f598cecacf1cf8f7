package de.valvaza.cs.agak.jaguc.backend.aligning;

import de.valvaza.cs.agak.jaguc.backend.aligning.preprocessing.Preprocessor;
import de.valvaza.cs.agak.jaguc.data.aligning.AlignmentScore;

/**
 * Creates the {@link MassAligner} of a given kind, for example the one a similarity file names.
 * The aligner computes nothing until its rows are asked for.
 */
public final class MassAlignerFactory {

	private MassAlignerFactory() {
	}

	/**
	 * Both kinds align alike; the matrix of a {@link MassAligners#CLUSTER_ALIGNER} is computed
	 * here by a {@link CommutingAligner} with one thread per processor.
	 */
	public static MassAligner createAligner(MassAligners kind, Preprocessor preprocessor, AlignmentScore score) {
		switch (kind) {
		case COMMUTING_ALIGNER:
		case CLUSTER_ALIGNER:
			return new CommutingAligner(preprocessor, score, Runtime.getRuntime().availableProcessors());
		default:
			throw new IllegalArgumentException("Unknown mass aligner " + kind);
		}
	}
}
