package de.valvaza.cs.agak.jaguc.backend.clustering.upgma;

import de.valvaza.cs.agak.jaguc.backend.AbstractTask;
import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.backend.Task;
import de.valvaza.cs.agak.jaguc.backend.aligning.MassAligner;
import de.valvaza.cs.agak.jaguc.backend.clustering.Clusterer;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.MutableCluster;
import de.valvaza.cs.agak.jaguc.data.MutableSampleRun;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * A hierarchical clustering implementation, based on similarity values between
 * clusters computed as
 * <a href="http://en.wikipedia.org/wiki/UPGMA">UPGMA</a>.
 * <p>
 * At the beginning, every input sequence forms a singleton cluster in a
 * clustering forest. The two most similar clusters are merged repeatedly and
 * their similarities to the remaining clusters are updated, until the forest
 * is a single tree.
 */
public class RamClustererOpt extends AbstractTask implements Task, Clusterer {

    private final Logger logger;

    private final MassAligner aligner;

    private ClusteringForest forest;

    private List<Short> thresholdsList;

    private boolean treeComputed = false;

    private final SimilarityUpdater similarityUpdater;

    private MaxTree maxTree;

    private NavigableSet<Integer> validClusterIds;

    /**
     * Creates a new clusterer using the given aligner to provide similarity
     * values and sequences to work on and using the given
     * {@link SimilarityUpdater} to compute updated similarity values after
     * merging two clusters.
     *
     * @param aligner A aligner that will be started automatically when the
     * {@link RamClustererOpt#cluster(de.valvaza.cs.agak.jaguc.data.MutableSampleRun) }
     * is called.
     * @param similarityUpdater Defines how similarity values are updated
     * when merging clusters. Max, min, or average.
     */
    public RamClustererOpt(MassAligner aligner, SimilarityUpdater similarityUpdater) throws BackendException {

        this.logger = Logger.getLogger(getClass());
        int length = aligner.getSequences().size();
        // The memory check only runs when assertions are enabled.
        assert enoughRam(length);

        this.aligner = aligner;
        this.similarityUpdater = similarityUpdater;
    }

    /**
     * Tells if there is enough memory to perform RAM-based clustering.
     *
     * @param numOfSeqs The number of sequences to cluster.
     * @return {@code true}, if there is presumably enough memory, {@code false}
     * otherwise.
     */
    public static boolean enoughRam(int numOfSeqs) {
        Runtime runtime = Runtime.getRuntime();
        // Collecting first lets freeMemory include reclaimable garbage; the call is only a hint to
        // the JVM.
        System.gc();
        long maxMemory = runtime.maxMemory();
        long allocatedMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        // Two bytes per short over a full n-by-n matrix plus a margin. For example, n = 10000
        // needs 10000 * 20100 + 10000 = 201,010,000 bytes.
        long needed = ((long) numOfSeqs * ((2L * numOfSeqs) + 100)) + 10000; // allocate for similarity matrix (plus some overhead)
        // Counts the currently free heap plus the amount by which the heap may still grow up to
        // its maximum.
        return (freeMemory + (maxMemory - allocatedMemory)) >= needed;
    }

    /**
     * Builds the tree once: repeatedly takes the most similar valid pair, merges the column
     * cluster into the row cluster, and records the merge until one tree is left.
     */
    private final void computeClusterTree() throws BackendException {
        // The triangular matrix is modified in place: merged values overwrite the row cluster's
        // entries and the column cluster's entries become -1.
        short[][] similarities = aligner.getSimilaritiesMatrix(); // similarity matrix changes when clusters are merged

        assert matrixOk(similarities);

        int length = similarities.length;
        thresholdsList = new ArrayList<Short>(length);
        List<InputSequence> sequences = aligner.getSequences();
        assert sequences.size() == length;

        forest = new ClusteringForest(sequences);
        validClusterIds = forest.getRootsKeys();

        // initial cluster sizes are the counts of the sequences
        int[] clusterSize = new int[length];
        for (int i = 0; i < length; i++) {
            clusterSize[i] = sequences.get(i).getCount();
        }

        // Progress is estimated from the sum of squares n(n+1)(2n+1)/6,
        // with every factor scaled down by 50.
        assert forest.size() == length;
        // Integer division per factor makes total 0 below 50 sequences. For example, length 1000
        // gives 20 * 20 * 40 / 6 = 2666.
        final long total = (length / 50) * ((length + 1) / 50) * (((2 * length) + 1) / 50) / 6;
        while (!forest.isOneTree()) {
            if (logger.isDebugEnabled()) {
                logger.debug("<computeClusterTree>\tClustering forest still of size = " + forest.size());
            }

            // row > column, the column cluster is merged into the row cluster
            MatrixEntry max = findMaxSimilarityPair(similarities);

            // update matrix and cluster sizes
            update(similarities, clusterSize, max.row, max.column);

            forest.mergeClusters(max.row, max.column, max.value);

            // progress
            final long left = (forest.size() / 50) * ((forest.size() + 1) / 50) * (((2 * forest.size()) + 1) / 50) / 6;
            reportProgress("Computing cluster tree", total - left, total);
        }
        treeComputed = true;
    }

    /**
     * Checks that row i holds exactly i entries and every value lies in [0, 10000]. It reports
     * every offending entry instead of stopping at the first.
     */
    private boolean matrixOk(short[][] similarities) {
        boolean ok = true;
        for (int i = 0; i < similarities.length; i++) {
            if (similarities[i].length != i) {
                System.out.println("Matrix is not triangular!");
                ok = false;
            }
            for (int j = 0; j < i; j++) {
                if (similarities[i][j] < 0
                        || similarities[i][j] > 10000) {
                    System.out.println("Die Matrix entählt" + similarities[i][j]
                            + "an Position: (" + i + " , " + j + ")");
                    ok = false;
                }
            }
        }
        return ok;
    }

    /**
     * Returns the similarity thresholds recorded while building the cluster
     * tree. The tree is computed first if that has not happened yet.
     *
     * @return thresholdsList
     *
     * @throws BackendException
     */
    public final List<Short> getThresholdsList() throws BackendException {
        // The tree is computed lazily and only once; later calls reuse the stored result.
        if (!treeComputed) {
            computeClusterTree();
        }
        return thresholdsList;
    }

    @Override
    public final void cluster(MutableSampleRun sampleRun) throws BackendException {
        // init forest
        if (!treeComputed) {
            computeClusterTree();
        }

        List<MutableCluster> clusters = forest.getClusters(sampleRun);
        // Every cluster must appear only once in the result.
        assert new HashSet<MutableCluster>(clusters).size() == clusters.size();
        sampleRun.setClusters(clusters);
    }

    private final MatrixEntry findMaxSimilarityPair(short[][] similarities) {
        // Reuses the cached top entries while any remain. A full matrix scan happens only once the
        // cache is drained.
        if ((maxTree != null) && !maxTree.isEmpty()) {
            MatrixEntry topEntry = maxTree.popTop();
            assert topEntry != null;
            // Valid only because update removes an entry's old value from the cache before it
            // changes in the matrix.
            assert similarities[topEntry.row][topEntry.column] == topEntry.value;
            if (topEntry.value != 0) {
                thresholdsList.add(topEntry.value);
            }
            return topEntry;
        } else {
            maxTree = null;
        }
        MaxTree.ListExaminer examiner = new MaxTree.ListExaminer();
        // copy the valid cluster ids into an int array
        final int[] validIds = new int[validClusterIds.size()];
        int i = -1;
        for (int id : validClusterIds) {
            validIds[++i] = id;
        }
        // match in the lower left triangle
        for (int row : validIds) {
            // Ids iterate in ascending order, so breaking at the diagonal visits only columns
            // smaller than row, the lower triangle.
            for (int column : validIds) {
                if (row == column) {
                    break;
                }
                examiner.examine(row, column, similarities[row][column]);
            }
        }
        maxTree = new MaxTree(examiner);
        MatrixEntry top = maxTree.popTop();

        // assertions
        assert top != null;
        assert top.row > top.column;
        assert top.value >= 0;
        // A threshold is recorded on both paths, and only when it is non-zero.
        if (top.value != 0) {
            thresholdsList.add(top.value);
        }
        return top;
    }

    /**
     * Sizes must still be the pre-merge ones while the loop runs, so they are summed only after
     * it.
     */
    private final void update(final short[][] similarities, final int[] clusterSize, int row, int column) {
        assert row > column;

        // calculate new similarities for row
        int length = similarities.length;
        for (int i = 0; i < length; i++) {
            if ((i == column) || (i == row)) { // leave out the two merged clusters themselves
                continue;
            }
            int maxRowI = Math.max(row, i);
            int minRowI = Math.min(row, i);
            int maxColI = Math.max(column, i);
            int minColI = Math.min(column, i);
            // Old values are read before the write because cache removal matches on the exact
            // value.
            final short oldSimRow = similarities[maxRowI][minRowI];
            final short oldSimCol = similarities[maxColI][minColI];
            // Pairs with clusters merged earlier hold -1 on both sides, so the updater returns -1
            // and they stay void.
            short newSimilarity = similarityUpdater.computeMergedSimilarity(oldSimRow, clusterSize[row], oldSimCol, clusterSize[column]);
            similarities[maxRowI][minRowI] = newSimilarity;
            maxTree.remove(maxRowI, minRowI, oldSimRow);
            maxTree.remove(maxColI, minColI, oldSimCol);
            // Accepted only if above the cache's current minimum; otherwise the pair waits for the
            // next full scan.
            maxTree.suggest(maxRowI, minRowI, newSimilarity);
        }

        // void column
        for (int i = 0; i < length; i++) {
            if (i == column) {
                continue;
            } else {
                // -1 lies below every valid similarity, so the absorbed cluster is never picked
                // again.
                similarities[Math.max(column, i)][Math.min(column, i)] = -1;
            }
        }

        clusterSize[row] += clusterSize[column];
        clusterSize[column] = 0;


    }

    private static final class MatrixEntry implements
            Comparable<MatrixEntry> {

        final int row;
        final int column;
        final short value;

        public MatrixEntry(int row, int column, short value) {
            this.row = row;
            this.column = column;
            this.value = value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final MatrixEntry other = (MatrixEntry) obj;
            if (this.row != other.row) {
                return false;
            }
            if (this.column != other.column) {
                return false;
            }
            if (this.value != other.value) {
                return false;
            }
            return true;
        }

        /**
         * Combines the same three fields as equals, keeping both consistent.
         */
        @Override
        public int hashCode() {
            int hash = 3;
            hash = 37 * hash + this.row;
            hash = 37 * hash + this.column;
            hash = 37 * hash + this.value;
            return hash;
        }

        @Override
        public int compareTo(MatrixEntry o) {
            // Orders by value. Ties put the smaller row, then the smaller column, higher, so
            // pollLast returns the highest value with the lowest indices.
            if (value < o.value) {
                return -1;
            } else if (value > o.value) {
                return 1;
            } else if (row < o.row) {
                return 1;
            } else if (row > o.row) {
                return -1;
            } else if (column < o.column) {
                return 1;
            } else if (column > o.column) {
                return -1;
            } else {
                return 0; // equals
            }
        }

        @Override
        public String toString() {
            return "[" + "(" + row + "," + column + ")=" + value + "]";
        }
    }

    /**
     * A sorted set keeping only the top entries, to avoid having to
     * re-examine the whole matrix after merging.
     */
    private static final class MaxTree {

        private final TreeSet<MatrixEntry> set;
        private int minValueInSet;
        /**
         * Maximum number of entries kept in the set.
         */
        private static final int MAX_SIZE = 1000;

        /**
         * Collects at most MAX_SIZE of the highest entries during a full scan. Values below the
         * current minimum are skipped.
         */
        static final class ListExaminer {

            private final TreeSet<MatrixEntry> set = new TreeSet<MatrixEntry>();
            /**
             * Accepts everything until the set first overflows.
             */
            private int minValueInSet = Integer.MIN_VALUE;

            void examine(int row, int column, short value) {
                if (value < minValueInSet) {
                    return;
                }
                set.add(new MatrixEntry(row, column, value));
                if (set.size() > MAX_SIZE) {
                    // Evicts the lowest entry, so the minimum can only grow.
                    set.pollFirst();
                    computeMinValueInSet();
                }
            }

            private void computeMinValueInSet() {
                assert !set.isEmpty();
                MatrixEntry least = set.first();

                assert minValueInSet <= least.value;
                minValueInSet = least.value;
            }
        }

        MaxTree(ListExaminer examiner) {
            assert examiner != null;
            assert examiner.set != null;
            set = examiner.set;
            // Requires at least one examined pair, that is, at least two valid clusters.
            computeMinValueInSet();
        }

        MatrixEntry popTop() {
            return set.pollLast();
        }

        boolean isEmpty() {
            return set.isEmpty();
        }

        void suggest(int row, int column, short value) {
            // Values equal to the minimum are not added here, unlike in examine.
            if (value > minValueInSet) {
                set.add(new MatrixEntry(row, column, value));
                // shrink set
                if (set.size() > MAX_SIZE) {
                    set.pollFirst();
                }
                computeMinValueInSet();
            }
        }

        private void computeMinValueInSet() {
            assert !set.isEmpty();
            MatrixEntry least = set.first();

            assert minValueInSet <= least.value;
            minValueInSet = least.value;
        }

        boolean remove(MatrixEntry entry) {

            boolean contained = set.remove(entry);
            if (!set.isEmpty()) {
                computeMinValueInSet();
            }
            return contained;
        }

        boolean remove(int row, int column, short value) {
            // A value below the minimum cannot be in the set, so the lookup is skipped.
            if (value >= minValueInSet) {
                return remove(new MatrixEntry(row, column, value));
            }
            return false;
        }

        @Override
        public String toString() {
            return "[" + "set: " + set.toString() + ", minValueInSet: " + minValueInSet + "]";
        }
    }
}
