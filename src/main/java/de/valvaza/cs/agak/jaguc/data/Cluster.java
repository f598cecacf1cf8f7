package de.valvaza.cs.agak.jaguc.data;

import de.valvaza.cs.agak.jaguc.Viewable;

import java.util.List;
import java.util.Map;

/**
 * A cluster of unique sequences of a sample run, with the BLAST hits of its representative.
 */
public interface Cluster extends Viewable {

	/** Key of the per-barcode counts for sequences without a barcode. */
	String NO_BARCODE = "none";

	/** @return the id of the cluster, unique within its run */
	int getClusterId();

	/**
	 * @return the most abundant sequence of the cluster (the highest count; of equal counts the
	 *         lowest internal id); null for an empty cluster
	 */
	InputSequence getRepresentative();

	/** @return the sequences, the representative first, then by falling count and rising internal id */
	List<InputSequence> getSortedSequences();

	/** @return the sequences in the order they were added */
	List<InputSequence> getSequences();

	/** @return the number of unique sequences */
	int getNumberOfUniqueSequences();

	/** @return the number of all sequences, the sum of the uniques' counts */
	int getNumberOfAllSequences();

	/** @return barcode (or {@link #NO_BARCODE}) -&gt; number of uniques with it */
	Map<String, Integer> getNumberOfUniquesSequencesPerBarcode();

	/** @return barcode (or {@link #NO_BARCODE}) -&gt; sum of the counts of the uniques with it */
	Map<String, Integer> getNumberOfAllSequencesPerBarcode();

	/** @return the hit of the given type, or null if there is none */
	BlastHit getBlastHit( BlastHit.Type type );
}
