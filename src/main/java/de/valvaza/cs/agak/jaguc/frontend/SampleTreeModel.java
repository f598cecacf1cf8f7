/*
 * Adapts the SampleTree hierarchy to Swing's TreeModel. setData stores a copy of the sample list.
 * refreshData then reloads each sample with its dependencies through SampleDao, rebuilds the root
 * and notifies listeners on the event dispatch thread. refreshView rebuilds the root from the
 * stored samples without touching the DAO. The DAO and status display must be injected before any
 * refresh, and root stays null until the first rebuild.
 */
package de.valvaza.cs.agak.jaguc.frontend;

import de.valvaza.cs.agak.jaguc.backend.persistence.SampleDao;
import de.valvaza.cs.agak.jaguc.data.MutableSample;
import de.valvaza.cs.agak.jaguc.data.Sample;
import de.valvaza.cs.agak.jaguc.data.SampleRun;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.springframework.beans.factory.annotation.Required;

public class SampleTreeModel implements TreeModel {
    private SampleDao sampleDao;
    private StatusDisplay statusDisplay;
    private SampleTree root;
    /**
     * Starts as an empty list, so getShownSamples returns a list even before setData is called.
     */
    private List<Sample> samples = new Vector<Sample>();
    /**
     * Copy-on-write, so listeners can be added or removed while a notification on the event thread
     * iterates over them.
     */
    private CopyOnWriteArrayList<TreeModelListener> listeners = new CopyOnWriteArrayList<TreeModelListener>();

    @Required
    public void setSampleDao(SampleDao sampleDao) {
        this.sampleDao = sampleDao;
    }

    @Required
    public void setStatusDisplay(StatusDisplay statusDisplay) {
        this.statusDisplay = statusDisplay;
    }

    /**
     * A null argument is ignored. An empty list replaces the stored samples but skips refreshData,
     * so the previously built root stays in place.
     */
    public void setData(List<? extends Sample> samples) {
        if (samples == null) {
            return;
        }
        this.samples = new Vector<Sample>(samples);
        if (!this.samples.isEmpty()) {
            refreshData();
        }
    }

    public void refreshData() {
        // Each exit path below resets the working flag, including the error return.
        statusDisplay.setWorking(true);
        final Vector<Sample> newS = new Vector<Sample>(this.samples.size());
        for (final Sample s : samples) {
            try {
                final MutableSample updatedS = sampleDao.getSampleIncludingDependencies(
                        s.getSampleId());
                // Samples for which the DAO returns null are dropped from both the stored list and
                // the tree.
                if (updatedS != null) {
                    newS.add(updatedS);
                }
            } catch (final Exception ex) {
                statusDisplay.reportError("Error retrieving sample data", ex);
                statusDisplay.setWorking(false);
                return;
            }
        }
        this.samples = newS;
        root = new SampleTree(newS, SampleTree.Type.ROOT);
        // The root is captured in this list before posting, so the later event reports the tree
        // built by this call.
        final Vector<SampleTree> changed = new Vector<SampleTree>();
        changed.add(root);
        // Listeners receive treeStructureChanged on the event dispatch thread, whatever thread
        // calls this method. Inside the Runnable, this refers to the Runnable itself.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (final TreeModelListener tl : listeners) {
                    tl.treeStructureChanged(new TreeModelEvent(this, changed.toArray()));
                }
            }
        });
        // This can run before the posted notification reaches the listeners.
        statusDisplay.setWorking(false);
    }

    /**
     * Rebuilds the nodes from the stored samples without the DAO or the status display.
     */
    public void refreshView() {
        root = new SampleTree(samples, SampleTree.Type.ROOT);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (final TreeModelListener tl : listeners) {
                    // Reads the root field when the Runnable runs, so a rebuild in between is
                    // reported with the newer root.
                    tl.treeStructureChanged(new TreeModelEvent(this, new Object[] { root }));
                }
            }
        });
    }

    public List<Sample> getShownSamples() {
        return samples;
    }

    /**
     * Matches by sample ID among the root's children and returns null when none matches.
     */
    public TreePath getPathToSample(Sample s) {
        SampleTree sNode = null;
        for (final SampleTree n : root.getChildren()) {
            assert n.getType() == SampleTree.Type.SAMPLE;
            // Matches by ID rather than by object, so a sample instance reloaded by refreshData is
            // still found.
            if (((Sample) n.getContent()).getSampleId() == s.getSampleId()) {
                sNode = n;
                break;
            }
        }
        // The path contains only the root and the sample node.
        return sNode != null ? new TreePath(new Object[] { root, sNode }) : null;
    }

    /**
     * Searches every sample node's children for a run with the same sample and run ID; returns
     * null when none matches. A sample without runs has sequence children, which are skipped.
     */
    public TreePath getPathToSampleRun(SampleRun r) {
        for (final SampleTree sample : root.getChildren()) {
            for (final SampleTree run : sample.getChildren()) {
                if (run.getType() == SampleTree.Type.SAMPLE_RUN
                        && ((SampleRun) run.getContent()).getSampleId() == r.getSampleId()
                        && ((SampleRun) run.getContent()).getSampleRunId() == r.getSampleRunId()) {
                    return new TreePath(new Object[] { root, sample, run });
                }
            }
        }
        return null;
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public Object getChild(Object parent, int index) {
        // Indices refer to the children lists built in SampleTree.
        return ((SampleTree) parent).getChildren().get(index);
    }

    @Override
    public int getChildCount(Object parent) {
        return ((SampleTree) parent).getChildren().size();
    }

    @Override
    public boolean isLeaf(Object node) {
        // Only nodes whose children are null count as leaves, so an empty run or cluster is shown
        // as an expandable node with no children.
        return ((SampleTree) node).getChildren() == null;
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        // Nodes cannot be edited in place.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        // SampleTree does not override equals, so indexOf matches by identity, and a node from an
        // older root returns -1.
        return ((SampleTree) parent).getChildren().indexOf(child);
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        // addIfAbsent stops one listener from being notified twice.
        listeners.addIfAbsent(l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(l);
    }

}
