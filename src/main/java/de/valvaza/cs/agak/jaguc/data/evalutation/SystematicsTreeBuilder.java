package de.valvaza.cs.agak.jaguc.data.evalutation;

import de.valvaza.cs.agak.jaguc.data.BlastHit;
import de.valvaza.cs.agak.jaguc.data.BlastHitImpl;
import de.valvaza.cs.agak.jaguc.data.Cluster;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.SampleRun;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Builds the systematics tree of a sample run: the clusters sorted into taxa by
 * the organism of their BLAST hit of one kind. The organism's first word is
 * the genus, the rest (if any) the species below it. A cluster whose hit is
 * below the threshold, or names no organism, stands under the taxon
 * "Unspecified", a cluster without hit under "No BLAST hit"; both have no
 * systematic. Below a cluster stand its representative, then its other
 * sequences.
 */
public final class SystematicsTreeBuilder {

	private SystematicsTreeBuilder() {
	}

	/**
	 * Builds the tree. Each node is a {@link DefaultMutableTreeNode} holding a
	 * {@link SystematicsNode}; the root is a taxon without systematic over all
	 * clusters of the run. Taxa are sorted by name, the two taxa without
	 * systematic come last, clusters are sorted by id.
	 * 
	 * @param run
	 *            a run with its clusters (and their hits) loaded
	 * @param hitType
	 *            the kind of hit whose organism places a cluster
	 */
	public static DefaultMutableTreeNode buildTree(SampleRun run,
			BlastHit.Type hitType) {
		final Taxon unspecified = new Taxon(null, "Unspecified");
		final Taxon noHit = new Taxon(null, "No BLAST hit");
		final Map<String, Taxon> genera = new TreeMap<String, Taxon>();

		for (Cluster cluster : run.getClusters()) {
			final BlastHit hit = cluster.getBlastHit(hitType);
			final String organismValue = hit == null ? null : hit
					.getProperties().get(BlastHitImpl.ORGANISM);
			final String organism = organismValue == null ? "" : organismValue
					.trim();
			if (hit == null) {
				noHit.clusters.add(cluster);
			} else if (hit.isBelowThreshold() || organism.length() == 0) {
				unspecified.clusters.add(cluster);
			} else {
				final String[] names = organism.split("\\s+", 2);
				Taxon genus = genera.get(names[0]);
				if (genus == null) {
					genus = new Taxon(new Systematic(null, names[0]), null);
					genera.put(names[0], genus);
				}
				Taxon taxon = genus;
				if (names.length > 1) {
					taxon = genus.subTaxa.get(names[1]);
					if (taxon == null) {
						taxon = new Taxon(new Systematic(genus.systematic,
								names[1]), null);
						genus.subTaxa.put(names[1], taxon);
					}
				}
				taxon.clusters.add(cluster);
			}
		}
		final DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(
				SystematicsNode.taxon(null, "All clusters", run.getClusters(),
						hitType));
		for (Taxon genus : genera.values()) {
			rootNode.add(genus.toTreeNode(hitType));
		}
		for (Taxon taxon : new Taxon[] { unspecified, noHit }) {
			if (!taxon.clusters.isEmpty()) {
				rootNode.add(taxon.toTreeNode(hitType));
			}
		}
		return rootNode;
	}

	private static final Comparator<Cluster> BY_ID = new Comparator<Cluster>() {
		@Override
		public int compare(Cluster a, Cluster b) {
			return a.getClusterId() < b.getClusterId() ? -1 : (a
					.getClusterId() == b.getClusterId() ? 0 : 1);
		}
	};

	/**
	 * A taxon while the tree is collected: its own clusters and its sub-taxa by
	 * name.
	 */
	private static final class Taxon {
		private final Systematic systematic;
		private final String label;
		private final List<Cluster> clusters = new ArrayList<Cluster>();
		private final Map<String, Taxon> subTaxa = new TreeMap<String, Taxon>();

		private Taxon(Systematic systematic, String label) {
			this.systematic = systematic;
			this.label = label;
		}

		private List<Cluster> allClusters() {
			final List<Cluster> all = new ArrayList<Cluster>(clusters);
			for (Taxon sub : subTaxa.values()) {
				all.addAll(sub.allClusters());
			}
			return all;
		}

		private DefaultMutableTreeNode toTreeNode(BlastHit.Type hitType) {
			final DefaultMutableTreeNode node = new DefaultMutableTreeNode(
					SystematicsNode.taxon(systematic, label, allClusters(),
							hitType));
			for (Taxon sub : subTaxa.values()) {
				node.add(sub.toTreeNode(hitType));
			}
			final List<Cluster> sorted = new ArrayList<Cluster>(clusters);
			Collections.sort(sorted, BY_ID);
			for (Cluster cluster : sorted) {
				node.add(clusterNode(cluster, hitType));
			}
			return node;
		}
	}

	private static DefaultMutableTreeNode clusterNode(Cluster cluster,
			BlastHit.Type hitType) {
		final DefaultMutableTreeNode node = new DefaultMutableTreeNode(
				SystematicsNode.cluster(cluster, hitType));
		final InputSequence representative = cluster.getRepresentative();
		node.add(new DefaultMutableTreeNode(SystematicsNode.sequence(cluster,
				representative, true, hitType), false));
		for (InputSequence sequence : cluster.getSortedSequences()) {
			if (!sequence.equals(representative)) {
				node.add(new DefaultMutableTreeNode(SystematicsNode.sequence(
						cluster, sequence, false, hitType), false));
			}
		}
		return node;
	}
}
