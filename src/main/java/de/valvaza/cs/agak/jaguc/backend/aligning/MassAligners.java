package de.valvaza.cs.agak.jaguc.backend.aligning;

/**
 * The kinds of {@link MassAligner} that compute similarities; a similarity file records the one
 * that computed it.
 */
public enum MassAligners {
	/** {@link CommutingAligner}, on this machine. */
	COMMUTING_ALIGNER,
	/** The slaves of the cluster root, which align as {@link GlobalAligner} does. */
	CLUSTER_ALIGNER
}
