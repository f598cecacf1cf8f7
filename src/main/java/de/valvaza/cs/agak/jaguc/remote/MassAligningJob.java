/*
 * Read-only description of a mass aligning job: its id, alphabet, input sequences, alignment
 * score, sequence filter, target similarity file and a checksum string.
 */
package de.valvaza.cs.agak.jaguc.remote;

import de.valvaza.cs.agak.jaguc.backend.sequenceio.SequenceFilter;
import de.valvaza.cs.agak.jaguc.data.Alphabet;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.aligning.AlignmentScore;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * Because this extends Serializable, implementations can be written with Java object
 * serialization, but only if their fields are serializable too.
 */
public interface MassAligningJob extends Serializable {
    String jobId();
    Alphabet alphabet();
    File targetSimilarityFile();
    List<InputSequence> sequences();
    AlignmentScore alignmentScore();
    String fnaFileChecksum();
    SequenceFilter sequenceFilter();
}
