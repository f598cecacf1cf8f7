package de.valvaza.cs.agak.jaguc.backend.persistence;

import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.Sample;
import de.valvaza.cs.agak.jaguc.data.SampleRun;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores the unique sequences of a sample, the FASTA ids of all their occurrences, and which
 * cluster of a run each of them belongs to.
 */
public interface InputSequenceDao {

	/** @return the sample's unique sequences, ordered by internalId, list index = internalId */
	public List<? extends InputSequence> getSequencesFor( Sample sample );

	/**
	 * Inserts the unique sequences of a sample (already stored, so it has its ID) together with the
	 * FASTA ids of their occurrences, then writes the sample's properties (e.g. its checksum).
	 *
	 * @param seqIds for every given sequence the ids of all its occurrences
	 */
	public void insertSequencesForSample( Sample sample, List<? extends InputSequence> inputSequences,
			Map<InputSequence, ? extends Collection<String>> seqIds );

	/** Stores which cluster each sequence of the run's clusters belongs to. */
	public void storeAssignmentOfSequencesToCluster( SampleRun sampleRun );

	/** @return the FASTA ids of every occurrence of the given unique sequence */
	public Set<String> getSeqIdsFor( InputSequence sequence );

	/** @return one sequence (count 1) per occurrence of each of the given uniques */
	public List<InputSequence> getAllSequenceForUniques( List<? extends InputSequence> uniques );
}
