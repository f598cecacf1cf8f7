package de.valvaza.cs.agak.jaguc.backend.evaluation;

import de.valvaza.cs.agak.jaguc.Viewable;

import java.io.Serializable;

/**
 * <p>
 * Stores the settings and parameters used for BLASTing against the database.
 * </p>
 * <p>
 * Implementations should roughly correspond to the API for the settings
 * regarding BLAST specified in
 * {@link de.valvaza.cs.agak.jaguc.data.settings.Settings}
 * </p>
 * 
 */
public interface BlastLookupParameters extends Serializable, Viewable {

	String getFilenameOfBlastDb();

	String getChecksumOfBlastDb();

	int getMatchReward();

	int getDismatchPenalty();

	int getGapOpenCost();

	int getGapExtensionCost();

	int getHitsToEvaluate();

	/**
	 * The scale depends on the producer. BlastLookup passes the setting times 100, while
	 * fromSettings passes it unchanged.
	 */
	int getTaxonSpecifiedThreshold();

}
