package de.valvaza.cs.agak.jaguc.backend.evaluation;

import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.backend.Task;
import de.valvaza.cs.agak.jaguc.backend.listeners.IdentificationTestListener;
import de.valvaza.cs.agak.jaguc.data.MutableBlastHitCluster;

import java.util.List;

/**
 * Identifies the organisms of clusters by looking their representatives up in a
 * sequence database.
 */
public interface SequenceIdentificator extends Task {

	/**
	 * Looks the representatives of the given clusters up and stores the hits
	 * found with each cluster ({@link MutableBlastHitCluster#storeBlastHit}).
	 * The parameters and the date of the lookup are stored with the clusters'
	 * sample run.
	 * 
	 * @throws BackendException
	 *             if the lookup could not be run or its result not be read
	 */
	void lookup(List<? extends MutableBlastHitCluster> clusters)
			throws BackendException;

	/**
	 * Checks the configured database and lookup program, telling the outcome to
	 * the callback instead of throwing.
	 */
	void testSetup(IdentificationTestListener callback);
}
