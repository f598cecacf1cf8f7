package de.valvaza.cs.agak.jaguc.backend.aligning.preprocessing;

/**
 * The kinds of {@link Preprocessor}; a similarity file records the one its sequences went through.
 */
public enum Preprocessors {
	/** {@link de.valvaza.cs.agak.jaguc.backend.aligning.transforming.HoppsListGenerator} */
	HOPPS_LIST_GENERATOR
}
