package de.valvaza.cs.agak.jaguc.backend.clustering.upgma;

/**
 * Defines how cluster similarities are updated after cluster merging.
 */
public enum SimilarityUpdater {

    AVERAGE {
        @Override
        public short computeMergedSimilarity(short simCluster1, int sizeCluster1, short simCluster2, int sizeCluster2) {
            assert -1 <= simCluster1 && simCluster1 <= 10000;
            assert sizeCluster1 >= 0;
            assert -1 <= simCluster2 && simCluster2 <= 10000;
            assert sizeCluster2 >= 0;
            // A pair is either void in both merged clusters or valid in both.
            assert (simCluster1 == -1 && simCluster2 == -1)
                    || (simCluster1 >= 0 && simCluster2 >= 0); // either both or none are -1

            // size-weighted average, computed in long arithmetic
            short result = (short) (((long) simCluster1 * sizeCluster1 + (long) simCluster2 * sizeCluster2)
                    / (sizeCluster1 + sizeCluster2));

            // the result must lie between both input similarities
            assert Math.min(simCluster1, simCluster2) <= result
                    && Math.max(simCluster1, simCluster2) >= result;

            return result;
        }
    },
    MAXIMUM() {
        @Override
        public short computeMergedSimilarity(short simCluster1, int sizeCluster1, short simCluster2, int sizeCluster2) {
            assert -1 <= simCluster1 && simCluster1 <= 10000;
            assert sizeCluster1 >= 0;
            assert -1 <= simCluster2 && simCluster2 <= 10000;
            assert sizeCluster2 >= 0;
            assert (simCluster1 == -1 && simCluster2 == -1)
                    || (simCluster1 >= 0 && simCluster2 >= 0); // either both or none are -1

            // Sizes are ignored; the result is always one of the inputs, so the cast keeps its
            // value.
            short result = (short) Math.max(simCluster1, simCluster2);

            // the result must lie between both input similarities
            assert Math.min(simCluster1, simCluster2) <= result
                    && Math.max(simCluster1, simCluster2) >= result;

            return result;
        }
    },
    MINIMUM() {
        @Override
        public short computeMergedSimilarity(short simCluster1, int sizeCluster1, short simCluster2, int sizeCluster2) {
            assert -1 <= simCluster1 && simCluster1 <= 10000;
            assert sizeCluster1 >= 0;
            assert -1 <= simCluster2 && simCluster2 <= 10000;
            assert sizeCluster2 >= 0;
            assert (simCluster1 == -1 && simCluster2 == -1)
                    || (simCluster1 >= 0 && simCluster2 >= 0); // either both or none are -1

            // Sizes are ignored; the result is always one of the inputs, so the cast keeps its
            // value.
            short result = (short) Math.min(simCluster1, simCluster2);

            // the result must lie between both input similarities
            assert Math.min(simCluster1, simCluster2) <= result
                    && Math.max(simCluster1, simCluster2) >= result;

            return result;
        }
    };

    /**
     * Method to compute the new similarity from the two merged clusters.
     *
     * @param simCluster1 Similarity in [0, 10000], or -1 if simCluster2 is -1
     * as well.
     * @param sizeCluster1 Should be non-negative (i.e. {@code >= 0}).
     * @param simCluster2 Similarity in [0, 10000], or -1 if simCluster1 is -1
     * as well.
     * @param sizeCluster2 Should be non-negative (i.e. {@code >= 0}).
     * @return Depending on the used metric (max, min or average similarity), a
     * value between both given similarities.
     */
    public abstract short computeMergedSimilarity(short simCluster1, int sizeCluster1, short simCluster2, int sizeCluster2);
}
