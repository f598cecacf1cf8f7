/*
 * Serializable header written with ObjectOutputStream in front of a similarity matrix and read
 * back in SimFileReader. numberOfSequences sets the matrix layout: row k holds k two-byte values,
 * so 4 sequences give rows of 3, 2, 1 and 0 values, 12 bytes after the header. The other fields
 * record the checksum, filter, aligner, score and preprocessor, which ReadingDiskAligner uses to
 * rebuild the sequences.
 */
package de.valvaza.cs.agak.jaguc.backend.simfiles;

import de.valvaza.cs.agak.jaguc.backend.aligning.MassAligners;
import de.valvaza.cs.agak.jaguc.backend.aligning.preprocessing.Preprocessors;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.SequenceFilter;
import de.valvaza.cs.agak.jaguc.data.aligning.AlignmentScore;

import java.io.Serializable;

/**
 * The header to be contained in a file that saves a triangular similarity matrix using a
 * {@link WritingDiskAligner WritingDiskAligner} or from which similarities can be read
 * using a {@link SimilarityFile SimilarityFile}.
 */
public class SimilarityFileHeader implements Serializable {
    /**
     * Fixed, so headers written earlier still deserialize as long as the fields stay compatible.
     */
    static final long serialVersionUID = 1L;


    /**
     * A fixed text stored with every header; equals and hashCode both include it.
     */
    public final String signature = "JAguc similarity file. Alex Example, Bea Sample, " +
            "Carl Placeholder, Dora Testperson, Emil Fictional\n" +
            " If you can read this, you manually opened a binary file ... QUICK! Close it before you damage it, fool!";

    /**
     * SimFileReader starts its row countdown at this value minus one, and estimateFileSize uses
     * n(n-1)/2 values of two bytes each.
     */
    public final int numberOfSequences;
    public final String fnaFileChecksum;
    public final SequenceFilter sequenceFilter;
    public final MassAligners massAligner;
    public final AlignmentScore alignmentScore;
    public final Preprocessors transformator;

    public SimilarityFileHeader(
            int numberOfSequences, String fnaFileChecksum, SequenceFilter sequenceFilter, MassAligners massAligner,
            AlignmentScore alignmentScore, Preprocessors transformator
    ) {
        this.numberOfSequences = numberOfSequences;
        this.fnaFileChecksum = fnaFileChecksum;
        this.sequenceFilter = sequenceFilter;
        this.massAligner = massAligner;
        this.alignmentScore = alignmentScore;
        this.transformator = transformator;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SimilarityFileHeader");
        sb.append("{alignmentScore=").append(alignmentScore);
        sb.append(", numberOfSequences=").append(numberOfSequences);
        sb.append(", fnaFileChecksum='").append(fnaFileChecksum).append('\'');
        sb.append(", sequenceFilter=").append(sequenceFilter);
        sb.append(", massAligner=").append(massAligner);
        sb.append(", transformator=").append(transformator);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Every field takes part; the enum fields are compared by identity, and sequenceFilter is the
     * only field whose null is handled here.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final SimilarityFileHeader that = (SimilarityFileHeader) o;
        if (numberOfSequences != that.numberOfSequences) return false;
        if (!alignmentScore.equals(that.alignmentScore)) return false;
        if (!fnaFileChecksum.equals(that.fnaFileChecksum)) return false;
        if (massAligner != that.massAligner) return false;
        if (sequenceFilter != null ? !sequenceFilter.equals(that.sequenceFilter) : that.sequenceFilter != null)
            return false;
        if (!signature.equals(that.signature)) return false;
        if (transformator != that.transformator) return false;

        return true;
    }

    /**
     * Uses the same fields as equals, so equal headers get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = signature.hashCode();
        result = 31 * result + numberOfSequences;
        result = 31 * result + fnaFileChecksum.hashCode();
        result = 31 * result + (sequenceFilter != null ? sequenceFilter.hashCode() : 0);
        result = 31 * result + massAligner.hashCode();
        result = 31 * result + alignmentScore.hashCode();
        result = 31 * result + transformator.hashCode();
        return result;
    }
}
