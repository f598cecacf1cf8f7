/*
 * Immutable job value whose accessors each return a stored field. The constructor checks the id,
 * takes the alphabet from the sequence filter and keeps a private read-only copy of the sequence
 * list. Equality and the hash code depend only on jobId, so two jobs with the same id count as
 * equal even when their sequences or settings differ.
 */
package de.valvaza.cs.agak.jaguc.remote;

import de.valvaza.cs.agak.jaguc.backend.sequenceio.SequenceFilter;
import de.valvaza.cs.agak.jaguc.data.Alphabet;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.aligning.AlignmentScore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MassAligningJobImpl implements MassAligningJob {

	/**
	 * Fixed serial version; changing it stops previously serialized jobs from being read back.
	 */
	private static final long serialVersionUID = -3886183333630647165L;
	
	private final String jobId;
    private final Alphabet alphabet;
    private final List<InputSequence> sequences;
    private final AlignmentScore alignmentScore;
    private final String fnaFileChecksum;
    private final SequenceFilter sequenceFilter;
    private final File targetSimilarityFile;

    public MassAligningJobImpl(final String jobId, final List<InputSequence> sequences, 
    		final AlignmentScore alignmentScore, final String fnaFileChecksum, final SequenceFilter sequenceFilter, final File targetSimilarityFile) {
        // Only jobId is checked explicitly. A null sequenceFilter or sequences list still fails
        // below with a NullPointerException, from the getAlphabet call or the list copy.
        if (jobId == null) {
            throw new NullPointerException("jobId may not be null.");
        }
        this.jobId = jobId;
        // The alphabet is not passed in separately; it is read once from the filter here and
        // stored.
        this.alphabet = sequenceFilter.getAlphabet();
        // Copying and then wrapping means later changes to the caller's list do not show here.
        // Callers of sequences() also cannot add or remove elements.
        this.sequences = Collections.unmodifiableList(new ArrayList<>(sequences));
        this.alignmentScore = alignmentScore;
        this.fnaFileChecksum = fnaFileChecksum;
        this.sequenceFilter = sequenceFilter;
        this.targetSimilarityFile = targetSimilarityFile;
    }

    @Override
	public String jobId() {
        return this.jobId;
    }

    @Override
	public Alphabet alphabet() {
        return this.alphabet;
    }

    @Override
	public List<InputSequence> sequences() {
        return this.sequences;
    }
    
    @Override
	public AlignmentScore alignmentScore() {
        return this.alignmentScore;
    }
    
    @Override
	public String fnaFileChecksum() {
        return this.fnaFileChecksum;
    }
    
    @Override
	public SequenceFilter sequenceFilter() {
        return this.sequenceFilter;
    }

    @Override
    public boolean equals(final Object o) {
        // The same instance is equal. Otherwise o must be non-null, of exactly this class
        // (subclasses excluded), and carry an equal jobId.
        return this == o || !(o == null || getClass() != o.getClass()) && this.jobId.equals(((MassAligningJobImpl) o).jobId);
    }
    
    @Override
    public File targetSimilarityFile() {
    	return targetSimilarityFile;
    }

    @Override
    public int hashCode() {
        // Stays consistent with equals because both use only jobId, which the constructor
        // guarantees is non-null.
        return this.jobId.hashCode();
    }

    @Override
	public String toString() {
        // The sequence list is left out, so only the settings appear in the text.
        return "MassAligningJobImpl(" + "jobId='" + jobId + '\'' + ", alphabet=" + alphabet + ", alignmentScore=" + alignmentScore + ", fnaFileChecksum='" + fnaFileChecksum + '\'' + ", sequenceFilter=" + sequenceFilter + ", targetSimilarityFile=" + targetSimilarityFile + ')';
    }

}
