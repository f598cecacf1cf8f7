/*
 * Builds a tree of nodes recursively from a list of samples. Each constructor call wraps one
 * object with its Type and creates all its child nodes at once, so the whole hierarchy exists as
 * soon as the root is built. The levels are root, samples, then either sample runs or sequences,
 * then clusters, then sequences. SampleTreeModel treats a node whose children field is null as a
 * leaf.
 */
package de.valvaza.cs.agak.jaguc.frontend;

import de.valvaza.cs.agak.jaguc.data.Cluster;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.Sample;
import de.valvaza.cs.agak.jaguc.data.SampleRun;
import de.valvaza.cs.agak.jaguc.data.Sequence;

import java.util.List;
import java.util.Vector;

/**
 * This class builds a tree model of a sample/sample run/cluster data structure
 * from the contents of a given list of samples. These samples may be selected
 * in the frontend using a tree view.
 *
 * @see SampleTreeModel
 *
 */
public class SampleTree {

    /**
     * Says how a node's content must be cast and which icon the cell renderer uses for it.
     */
    public enum Type {
        ROOT,
        SAMPLE,
        SAMPLE_RUN,
        CLUSTER,
        IDSEQ,
        SEQ
    }

    private Type type;
    private Object content;
    private List<SampleTree> children;

    /**
     * Package-private, so only this package builds trees. The type must match the content class;
     * the asserts check this only when assertions are enabled.
     */
    SampleTree(Object content, Type type) {
        this.content = content;
        this.children = null;
        this.type = type;
        switch (type) {
        case ROOT:
            if (content != null) {
                assert content instanceof List;
                // An unchecked raw cast: the elements are taken to be Samples without any check.
                final List<? extends Sample> l = (List) content;
                this.children = new Vector<SampleTree>(l.size());
                for (final Sample s : l) {
                    this.children.add(new SampleTree(s, Type.SAMPLE));
                }
            }
            break;
        case SAMPLE: {
            assert content instanceof Sample;
            final Sample s = (Sample) content;
            // A sample that has runs lists only those runs; its sequences appear as children only
            // when it has no runs.
            if (s.getSampleRuns().size() > 0) {
                this.children = new Vector<SampleTree>(s.getSampleRuns().size());
                for (final SampleRun r : s.getSampleRuns()) {
                    this.children.add(new SampleTree(r, Type.SAMPLE_RUN));
                }
            } else {
                // A sample with neither runs nor sequences gets an empty list rather than null, so
                // it is not reported as a leaf.
                this.children = new Vector<SampleTree>(s.getSequences().size());
                for (final Sequence seq : s.getSequences()) {
                    this.children.add(new SampleTree(seq, Type.SEQ));
                }
            }
            break;
        }
        case SAMPLE_RUN: {
            assert content instanceof SampleRun;
            final SampleRun r = (SampleRun) content;
            this.children = new Vector<SampleTree>(r.getClusters().size());
            for (final Cluster c : r.getClusters()) {
                this.children.add(new SampleTree(c, Type.CLUSTER));
            }
            break;
        }
        case CLUSTER:
            assert content instanceof Cluster;
            final Cluster c = (Cluster) content;
            // The capacity is only a sizing hint. The actual children come from
            // getSortedSequences, in that order.
            this.children = new Vector<SampleTree>(c.getNumberOfUniqueSequences());
            for (final Sequence seq : c.getSortedSequences()) {
                // The sequence that equals the cluster's representative becomes IDSEQ, and all
                // others become SEQ. For example, a cluster with three sequences gives one IDSEQ
                // node and two SEQ nodes.
                this.children.add(new SampleTree(seq, c.getRepresentative().equals(seq) ? Type.IDSEQ
                        : Type.SEQ));
            }
            break;
        case IDSEQ:
        // Sequence nodes keep children null, which marks them as leaves.
        case SEQ:
            assert content instanceof InputSequence;
            break;
        default:
            break;
        }
    }

    public List<SampleTree> getChildren() {
        return children;
    }

    public Object getContent() {
        return content;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return content.toString();
    }
}
