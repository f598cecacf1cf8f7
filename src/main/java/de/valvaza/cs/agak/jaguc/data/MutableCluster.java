package de.valvaza.cs.agak.jaguc.data;

/**
 * A {@link Cluster} that the clusterers and DAOs fill in.
 */
public interface MutableCluster extends MutableBlastHitCluster {

	void setClusterId( int clusterId );

	void addSequence( InputSequence sequence );
}
