/*
 * Names the numeric properties written as FASTA label fields; each constant pairs a field name
 * with a pattern that finds an existing field in a label, and computes its own value as decimal
 * text.
 */
package de.valvaza.cs.agak.jaguc.backend.sequenceio;

import de.valvaza.cs.agak.jaguc.data.Cluster;
import de.valvaza.cs.agak.jaguc.data.InputSequence;

import java.util.regex.Pattern;

/**
 * different properties used for exportToFile:
 * -Length of a given sequence seq
 * -Representative's number of unique sequences in its cluster
 * -Representative's number of sequences in its cluster
 * -Number of sequence occurrences (including duplicates in a sample) of the given sequence seq
 *
 */
public enum SequenceProperty {
    /**
     * Each pattern requires leading whitespace and allows empty digits, so both " length=250" and
     * " length=" match; LENGTH uses only seq, and cluster may be null.
     */
    LENGTH("length", Pattern.compile("\\s+length=\\d*")) {
        public String computeProperty(InputSequence seq, Cluster cluster) {
            assert seq != null;            
            return Integer.toString(seq.getLength());
        }
    },
    /**
     * The two cluster properties take their value from the cluster alone; seq is only used by
     * assertions, which check it is the cluster representative when assertions are enabled.
     */
    REPS_NUM_OF_UNIQUES_IN_CLUSTER("unique-tags-in-cluster", Pattern.compile("\\s+unique-tags-in-cluster=\\d*")) {
        public String computeProperty(InputSequence seq, Cluster cluster) {
            assert cluster != null;
            assert cluster.getRepresentative().equals(seq);
            return Integer.toString(cluster.getNumberOfUniqueSequences());
        }
    },
    REPS_NUM_OF_SEQUENCES_IN_CLUSTER("sequences-in-cluster", Pattern.compile("\\s+sequences-in-cluster=\\d*")) {
        public String computeProperty(InputSequence seq, Cluster cluster) {
            assert cluster != null;
            assert cluster.getRepresentative().equals(seq);
            return Integer.toString(cluster.getNumberOfAllSequences());
        }
    },
    /**
     * Uses only seq, like LENGTH, so cluster may be null here.
     */
    NUM_OF_SEQUENCES("unique-tags", Pattern.compile("\\s+unique-tags=\\d*")) {
        public String computeProperty(InputSequence seq, Cluster cluster) {
            assert seq != null;
            return Integer.toString(seq.getCount());
        }
    };
            
    private final String name;
    private final Pattern findPattern;

    private SequenceProperty(String name, Pattern findPattern) {
        this.name = name;
        this.findPattern = findPattern;
    }

    public Pattern getFindPattern() {
        return findPattern;
    }

    public String getName() {
        return name;
    }
    
    public abstract String computeProperty(InputSequence seq, Cluster cluster);
}
