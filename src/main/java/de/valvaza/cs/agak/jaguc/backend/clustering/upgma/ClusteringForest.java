package de.valvaza.cs.agak.jaguc.backend.clustering.upgma;

import de.valvaza.cs.agak.jaguc.backend.clustering.ClusteringParameters;
import de.valvaza.cs.agak.jaguc.backend.clustering.UPGMAParametersImpl;
import de.valvaza.cs.agak.jaguc.data.ClusterImpl;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.MutableCluster;
import de.valvaza.cs.agak.jaguc.data.MutableSampleRun;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * The trees of a hierarchical clustering. At the start every sequence (by its index in the list)
 * is a tree of its own; each merge hangs one tree (the column) below another (the row) and records
 * the similarity they were joined at. The clusters for a threshold are then read off the merges:
 * sequences joined by merges at a similarity of at least the threshold share a cluster.
 */
public class ClusteringForest {

	private final List<InputSequence> sequences;
	/** The indices of the trees' roots. */
	private final TreeSet<Integer> roots = new TreeSet<Integer>();
	private final NavigableSet<Integer> rootsView = Collections.unmodifiableNavigableSet(roots);

	private final int[] mergedRows;
	private final int[] mergedColumns;
	private final short[] mergeSimilarities;
	private int merges = 0;

	public ClusteringForest(List<InputSequence> sequences) {
		this.sequences = new ArrayList<InputSequence>(sequences);
		for (int i = 0; i < sequences.size(); i++) {
			roots.add(i);
		}
		final int maxMerges = Math.max(0, sequences.size() - 1);
		mergedRows = new int[maxMerges];
		mergedColumns = new int[maxMerges];
		mergeSimilarities = new short[maxMerges];
	}

	/**
	 * The indices of the roots, ascending. The set is a live, read-only view: it follows every
	 * merge.
	 */
	public NavigableSet<Integer> getRootsKeys() {
		return rootsView;
	}

	/** The number of trees. */
	public int size() {
		return roots.size();
	}

	/** Tells whether at most one tree is left. */
	public boolean isOneTree() {
		return roots.size() <= 1;
	}

	/**
	 * Hangs the tree of {@code column} below the tree of {@code row}.
	 *
	 * @param similarity the similarity the two trees are joined at, 0..10000
	 */
	public void mergeClusters(int row, int column, short similarity) {
		if (row == column || !roots.contains(row) || !roots.contains(column)) {
			throw new IllegalArgumentException("Cannot merge " + column + " into " + row + ": both must be distinct roots");
		}
		roots.remove(column);
		mergedRows[merges] = row;
		mergedColumns[merges] = column;
		mergeSimilarities[merges] = similarity;
		merges++;
	}

	/**
	 * The clusters at the threshold of the run's {@link UPGMAParametersImpl}, the largest (by the
	 * sum of counts) first; a cluster's sequences are added in list order.
	 */
	public List<MutableCluster> getClusters(MutableSampleRun run) {
		final ClusteringParameters parameters = run.getClusteringParameters();
		if (!(parameters instanceof UPGMAParametersImpl)) {
			throw new IllegalArgumentException("A clustering forest is cut at a threshold, but the run has " + parameters);
		}
		final short threshold = ((UPGMAParametersImpl) parameters).getThreshold();

		// union-find over the merges at or above the threshold
		final int[] parent = new int[sequences.size()];
		for (int i = 0; i < parent.length; i++) {
			parent[i] = i;
		}
		for (int m = 0; m < merges; m++) {
			if (mergeSimilarities[m] >= threshold) {
				parent[find(parent, mergedColumns[m])] = find(parent, mergedRows[m]);
			}
		}
		final List<MutableCluster> clusters = new ArrayList<MutableCluster>();
		final MutableCluster[] clusterOfRoot = new MutableCluster[parent.length];
		for (int i = 0; i < parent.length; i++) {
			final int root = find(parent, i);
			if (clusterOfRoot[root] == null) {
				clusterOfRoot[root] = new ClusterImpl(run, null);
				clusters.add(clusterOfRoot[root]);
			}
			clusterOfRoot[root].addSequence(sequences.get(i));
		}
		// the sort is stable: clusters of equal size stay in the order of their first sequence
		Collections.sort(clusters, new Comparator<MutableCluster>() {
			@Override
			public int compare(MutableCluster a, MutableCluster b) {
				return Integer.compare(b.getNumberOfAllSequences(), a.getNumberOfAllSequences());
			}
		});
		return clusters;
	}

	private static int find(int[] parent, int i) {
		while (parent[i] != i) {
			parent[i] = parent[parent[i]];
			i = parent[i];
		}
		return i;
	}
}
