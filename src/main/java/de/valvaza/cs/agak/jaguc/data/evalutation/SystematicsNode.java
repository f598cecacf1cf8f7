package de.valvaza.cs.agak.jaguc.data.evalutation;

import de.valvaza.cs.agak.jaguc.Viewable;
import de.valvaza.cs.agak.jaguc.data.BlastHit;
import de.valvaza.cs.agak.jaguc.data.Cluster;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.stringize.ToStringMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The content of one node of a systematics tree (see
 * {@link SystematicsTreeBuilder}): a taxon, a cluster, or a sequence of a
 * cluster. The counts of a taxon are those of all clusters below it.
 */
public class SystematicsNode implements Viewable {

	public enum Type {
		TAXON, CLUSTER, SINGLETON_CLUSTER, REPRESENTATIVE, SEQUENCE
	}

	private final Type type;
	private final Systematic systematic;
	private final String label;
	private final List<Cluster> clusters;
	private final Cluster cluster;
	private final InputSequence sequence;
	private final BlastHit.Type blastHitType;

	private SystematicsNode(Type type, Systematic systematic, String label,
			List<Cluster> clusters, Cluster cluster, InputSequence sequence,
			BlastHit.Type blastHitType) {
		this.type = type;
		this.systematic = systematic;
		this.label = label;
		this.clusters = clusters;
		this.cluster = cluster;
		this.sequence = sequence;
		this.blastHitType = blastHitType;
	}

	/**
	 * A taxon over the given clusters (all clusters below it in the tree).
	 * 
	 * @param systematic
	 *            null for a taxon that stands for no systematic; the label
	 *            names it then
	 */
	static SystematicsNode taxon(Systematic systematic, String label,
			List<? extends Cluster> clusters, BlastHit.Type blastHitType) {
		return new SystematicsNode(Type.TAXON, systematic, label,
				Collections.unmodifiableList(new ArrayList<Cluster>(clusters)),
				null, null, blastHitType);
	}

	/**
	 * A cluster; a cluster of one unique sequence is a singleton cluster.
	 */
	static SystematicsNode cluster(Cluster cluster, BlastHit.Type blastHitType) {
		return new SystematicsNode(
				cluster.getNumberOfUniqueSequences() == 1 ? Type.SINGLETON_CLUSTER
						: Type.CLUSTER, null, null,
				Collections.singletonList(cluster), cluster, null,
				blastHitType);
	}

	/**
	 * A sequence of the cluster, marked as its representative or not.
	 */
	static SystematicsNode sequence(Cluster cluster, InputSequence sequence,
			boolean representative, BlastHit.Type blastHitType) {
		return new SystematicsNode(representative ? Type.REPRESENTATIVE
				: Type.SEQUENCE, null, null, Collections.<Cluster> emptyList(),
				cluster, sequence, blastHitType);
	}

	public Type getType() {
		return type;
	}

	/**
	 * The systematic of a taxon; null for a taxon without one and for all other
	 * nodes.
	 */
	public Systematic getSystematic() {
		return systematic;
	}

	/**
	 * The cluster of a cluster node or of a sequence node; null for a taxon.
	 */
	public Cluster getCluster() {
		return cluster;
	}

	/**
	 * The sequence of a representative or sequence node; null otherwise.
	 */
	public InputSequence getSequence() {
		return sequence;
	}

	/**
	 * The kind of hit the tree was built from.
	 */
	public BlastHit.Type getBlastHitType() {
		return blastHitType;
	}

	/**
	 * The clusters below a taxon, 1 for a cluster, 0 for a sequence.
	 */
	public int getNumberOfAllClusters() {
		return clusters.size();
	}

	/**
	 * The unique sequences of the clusters below.
	 */
	public int getNumberOfUniqueTags() {
		int sum = 0;
		for (Cluster c : clusters) {
			sum += c.getNumberOfUniqueSequences();
		}
		return sum;
	}

	/**
	 * The sequences, duplicates included, of the clusters below.
	 */
	public int getNumberOfAllSequences() {
		int sum = 0;
		for (Cluster c : clusters) {
			sum += c.getNumberOfAllSequences();
		}
		return sum;
	}

	/**
	 * Per barcode (key "none" for sequences without one) the unique sequences
	 * of the clusters below, sorted by barcode.
	 */
	public Map<String, Integer> getNumberOfUniquesSequencesPerBarcode() {
		final Map<String, Integer> result = new TreeMap<String, Integer>();
		for (Cluster c : clusters) {
			addAll(result, c.getNumberOfUniquesSequencesPerBarcode());
		}
		return result;
	}

	/**
	 * Per barcode (key "none" for sequences without one) the sequences,
	 * duplicates included, of the clusters below, sorted by barcode.
	 */
	public Map<String, Integer> getNumberOfAllSequencesPerBarcode() {
		final Map<String, Integer> result = new TreeMap<String, Integer>();
		for (Cluster c : clusters) {
			addAll(result, c.getNumberOfAllSequencesPerBarcode());
		}
		return result;
	}

	private static void addAll(Map<String, Integer> sum,
			Map<String, Integer> addend) {
		for (Map.Entry<String, Integer> entry : addend.entrySet()) {
			final Integer old = sum.get(entry.getKey());
			sum.put(entry.getKey(), old == null ? entry.getValue() : old
					+ entry.getValue());
		}
	}

	/**
	 * The taxon's name (its systematic's full name, or its label), the
	 * cluster's id and hit, or the sequence's id.
	 */
	@Override
	public String getShortView(ToStringMode mode) {
		switch (type) {
		case TAXON:
			return systematic == null ? label : systematic.getFullName(" ");
		case CLUSTER:
		case SINGLETON_CLUSTER: {
			final BlastHit hit = cluster.getBlastHit(blastHitType);
			return "Cluster " + cluster.getClusterId() + mode.dash
					+ (hit == null ? "no BLAST hit" : hit.getShortView(mode));
		}
		case REPRESENTATIVE:
			return "Sequence " + sequence.getInternalId() + " (Representative)";
		default:
			return "Sequence " + sequence.getInternalId();
		}
	}

	@Override
	public String getView(ToStringMode mode) {
		switch (type) {
		case TAXON: {
			final StringBuilder r = new StringBuilder(200);
			r.append(mode.heading(getShortView(mode)));
			r.append(mode.description(new String[] { "clusters",
					"unique tags", "sequences" }, new String[] {
					Integer.toString(getNumberOfAllClusters()),
					Integer.toString(getNumberOfUniqueTags()),
					Integer.toString(getNumberOfAllSequences()) }));
			final Map<String, Integer> uniques = getNumberOfUniquesSequencesPerBarcode();
			if (!uniques.keySet().equals(Collections.singleton(Cluster.NO_BARCODE))
					&& !uniques.isEmpty()) {
				final Map<String, Integer> all = getNumberOfAllSequencesPerBarcode();
				final Map<Object, Object> perBarcode = new TreeMap<Object, Object>();
				for (String barcode : uniques.keySet()) {
					perBarcode.put(barcode, uniques.get(barcode)
							+ " unique tags, " + all.get(barcode)
							+ " sequences");
				}
				r.append(mode.littleHead("per barcode"));
				r.append(mode.description(perBarcode));
			}
			return r.toString();
		}
		case CLUSTER:
		case SINGLETON_CLUSTER:
			return cluster.getView(mode);
		default:
			return sequence.getView(mode);
		}
	}

	@Override
	public String toString() {
		return getShortView(ToStringMode.ASCII);
	}
}
