package de.valvaza.cs.agak.jaguc.backend.aligning.transforming;

import de.valvaza.cs.agak.jaguc.backend.aligning.preprocessing.Preprocessor;
import de.valvaza.cs.agak.jaguc.backend.aligning.preprocessing.Preprocessors;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.InputSequenceSource;
import de.valvaza.cs.agak.jaguc.data.Alphabet;

/**
 * Creates the {@link Preprocessor} of a given kind, for example the one a similarity file names.
 */
public final class PreprocessorFactory {

	private PreprocessorFactory() {
	}

	public static Preprocessor createTransformator(Preprocessors kind, Alphabet alphabet, InputSequenceSource source) {
		switch (kind) {
		case HOPPS_LIST_GENERATOR:
			return new HoppsListGenerator(alphabet, source);
		default:
			throw new IllegalArgumentException("Unknown preprocessor " + kind);
		}
	}
}
