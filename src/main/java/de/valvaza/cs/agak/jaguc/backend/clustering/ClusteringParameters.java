package de.valvaza.cs.agak.jaguc.backend.clustering;

import de.valvaza.cs.agak.jaguc.Viewable;

import java.io.Serializable;

/**
 * The parameters a sample run was clustered with; stored with the run.
 */
public interface ClusteringParameters extends Serializable, Viewable {
}
