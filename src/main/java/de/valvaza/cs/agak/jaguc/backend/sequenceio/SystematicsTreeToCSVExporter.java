/*
 * Writes each row the given JTree currently displays (children of collapsed nodes are skipped) to
 * a CSV file, one or more lines per row, with cells separated by SEP. export picks a table layout,
 * with one uniques column and one sequences column per barcode found in the sample run, when the
 * run uses barcodes and the CSV_EXPORT_USE_TABLE_LAYOUT setting is on; otherwise it picks a list
 * layout. It writes the header, then dispatches every row by node type to the chosen writer, in
 * top-to-bottom row order. Both writers pass cell text through csvify and read SEP at write time,
 * so SEP must be set before export is called.
 */
package de.valvaza.cs.agak.jaguc.backend.sequenceio;

import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.backend.settings.SimpleSavingSettingsAware;
import de.valvaza.cs.agak.jaguc.data.BlastHit;
import de.valvaza.cs.agak.jaguc.data.Cluster;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.MutableBlastHitCluster;
import de.valvaza.cs.agak.jaguc.data.SampleRun;
import de.valvaza.cs.agak.jaguc.data.evalutation.Systematic;
import de.valvaza.cs.agak.jaguc.data.evalutation.SystematicsNode;
import de.valvaza.cs.agak.jaguc.data.settings.Key;
import de.valvaza.cs.agak.jaguc.data.stringize.ToStringMode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class SystematicsTreeToCSVExporter extends SimpleSavingSettingsAware {
	
	/**
	 * Column separator. csvify replaces it inside cell text with a space; header labels and
	 * barcode names in the table header are written without csvify.
	 */
	private String SEP = ";";

	public String getSEP() {
		return SEP;
	}
	
	public void setSEP(String sEP) {
		SEP = sEP;
	}
	
	/**
	 * Creates or truncates the file and writes through the platform default charset. Failures
	 * surface as BackendException, and the writer is always closed in finally, with errors from
	 * close ignored.
	 */
	public void export(SampleRun sampleRun, JTree tree, File file) throws BackendException {
		BufferedWriter writer = null;
		
		try {
			// FileNotFoundException is itself an IOException; catching it here gives it its own
			// message before the outer catch would see it.
			try {
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
			} catch (FileNotFoundException ex) {
				throw new BackendException("FileNotFoundException: " +  ex.getMessage(), ex);
			}
				
			SystematicsTreeExporter exporter;
			if (sampleRun.isUsingBarcodes() && settings.getBoolean(Key.CSV_EXPORT_USE_TABLE_LAYOUT)) {
				// TreeSet keeps header and row loops in the same sorted order. Its natural
				// ordering rejects null, so a sequence without barcode counts under NO_BARCODE, as in
				// the clusters' per-barcode counts.
				SortedSet<String> barcodes = new TreeSet<String>();
				for (MutableBlastHitCluster cluster : sampleRun.getClusters()) {
					for (InputSequence sequence : cluster.getSequences()) {
						barcodes.add(sequence.getBarcodeSequence() == null ? Cluster.NO_BARCODE : sequence.getBarcodeSequence());
					}
				}
				exporter = new TableFormatExporter(barcodes);
			} else {
				exporter = new ListFormatExporter(sampleRun.isUsingBarcodes());
			}
			
			exporter.writeHeader(writer);
			
			// Rows are visual rows, so the output follows the tree's display order and nesting is
			// shown only by the text prefixes the writers add.
			for (int i = 0; i < tree.getRowCount(); ++i) {
				TreePath path = tree.getPathForRow(i);
				
				// These asserts run only with assertions enabled; otherwise a wrong node class
				// fails at the cast with ClassCastException.
				assert path.getLastPathComponent() instanceof DefaultMutableTreeNode;
				Object userObject = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
				assert userObject instanceof SystematicsNode;
				SystematicsNode node = (SystematicsNode) userObject;
				
				// There is no default branch, so a node type not listed here writes no line.
				switch (node.getType()) {
				case TAXON:
					exporter.writeTaxon(node, writer);
					break;
				case CLUSTER:
				case SINGLETON_CLUSTER: {
					Cluster cluster = node.getCluster();
					// The hit is chosen by the node's blast hit type and may be null, in which
					// case the writers leave the quality and accession cells empty.
					BlastHit blastHit = cluster.getBlastHit(node.getBlastHitType());
					exporter.writeCluster(cluster, blastHit, writer);
					break;
				}
				case REPRESENTATIVE: {
					InputSequence rep = node.getSequence();
					exporter.writeRepresentative(rep, writer);
					break;
				}
				case SEQUENCE: {
					InputSequence seq = node.getSequence();
					exporter.writeSequence(seq, writer);
					break;
				}
				}
			}
			
			// Flushing inside the try lets a write error be reported as BackendException instead
			// of being swallowed by the quiet close in finally.
			writer.flush();
		} catch (IOException ex) {
			throw new BackendException("IOException: " +  ex.getMessage(), ex);
		} finally {
			if (writer != null) try {
				writer.close();
			} catch (IOException e) {}
		}
	}
	
	private static final Pattern BAD_CHARS = Pattern.compile("[\"\n\r]");
	/**
	 * SEP is matched literally via Pattern.quote, so a regex character such as "|" works as a
	 * separator. Example with SEP ";": the input a;b "c" becomes a b "c", contains a quote, so it
	 * turns into "a b ""c""". A null argument throws NullPointerException.
	 */
	public String csvify(String s) {
		String res = s.replaceAll(Pattern.quote(SEP), " ");
		if (BAD_CHARS.matcher(res).find()) {
			res = res.replaceAll("\"", "\"\"");
			res = "\"" + res + "\"";
		}
		return res;
	}
	
	/**
	 * One method per node kind; each call writes one or more complete lines, each ending with
	 * newLine, and every line must hold as many separators as the header.
	 */
	private static interface SystematicsTreeExporter {
		void writeHeader(BufferedWriter writer) throws IOException ;
		void writeTaxon(SystematicsNode systematicsNode, BufferedWriter writer) throws IOException;
		void writeCluster(Cluster cluster, BlastHit blastHit, BufferedWriter writer) throws IOException ;
		void writeRepresentative(InputSequence rep, BufferedWriter writer) throws IOException ;
		void writeSequence(InputSequence seq, BufferedWriter writer) throws IOException ;
	}
	
	/**
	 * Fixed columns: Systematic, clusters, optional barcode, unique tags, sequences, ID, sequence,
	 * quality, accession; that is 8 columns, or 9 with barcodes.
	 */
	private class ListFormatExporter implements SystematicsTreeExporter {
		private final boolean usingBarcodes;

		private ListFormatExporter(boolean usingBarcodes) {
			this.usingBarcodes = usingBarcodes;
		}

		@Override
		public void writeHeader(BufferedWriter writer) throws IOException {
			writer.write("Systematic" + SEP + "Number of Clusters");
			if (usingBarcodes)
				writer.write(SEP + "Barcode Sequence");
			writer.write(SEP +
							"Number of Unique Tags" + SEP +
							"Number of Sequences" + SEP +
							"Sequence ID" + SEP +
							"Sequence" + SEP +
							"Quality of Blast Hit" + SEP +
							"Blast Hit Genbank Accession Number");
			writer.newLine();
		}

		@Override
		public void writeTaxon(SystematicsNode systematicsNode, BufferedWriter writer)
				throws IOException {
			assert systematicsNode.getType() == SystematicsNode.Type.TAXON;
			

			// A taxon with a Systematic is named by its full path joined with " / "; otherwise the
			// node's ASCII short view is used.
			Systematic systematic = systematicsNode.getSystematic();
			if (systematic == null) {
				writer.write(csvify(systematicsNode.getShortView(ToStringMode.ASCII)));
			} else {
				writer.write(csvify(systematicsNode.getSystematic().getFullName(" / ")));
			}
			
			writer.write(SEP);
			writer.write(csvify("" + systematicsNode.getNumberOfAllClusters()));
			writer.write(SEP);
			if (usingBarcodes)
				writer.write(SEP);
			writer.write(csvify("" + systematicsNode.getNumberOfUniqueTags()));
			writer.write(SEP);
			writer.write(csvify("" + systematicsNode.getNumberOfAllSequences()));
			// These four separators leave the ID, sequence, quality and accession cells empty.
			writer.write(SEP);
			writer.write(SEP);
			writer.write(SEP);
			writer.write(SEP);
			writer.newLine();
		}

		@Override
		public void writeCluster(Cluster cluster, BlastHit blastHit,
				BufferedWriter writer) throws IOException {

			// The clusters cell stays empty for cluster rows; only taxon rows fill it.
			writer.write(csvify("    |- "+ "Cluster " + cluster.getClusterId()));
			writer.write(SEP);
			writer.write(SEP);
			
			if (usingBarcodes)
				writer.write(SEP);
			
			writer.write(csvify(""+cluster.getNumberOfUniqueSequences()));
			writer.write(SEP);
			writer.write(csvify(""+cluster.getNumberOfAllSequences()));
			
			writer.write(SEP);
			writer.write(SEP);
			writer.write(SEP);
			if(blastHit != null)
				writer.write(csvify("" + (blastHit.getScore() / 100f) + "%"));
			writer.write(SEP);
			if(blastHit != null) {
				String accNo = blastHit.getProperties().get("GenebankAccessionNumber");
				
				// A hit without a GenebankAccessionNumber property shows n.n.
				writer.write(csvify(accNo != null ? accNo : "n.n."));
			}
			writer.newLine();
			
			// Adds one line per barcode key of the cluster's unique counts, with the all-sequences
			// count looked up under the same key.
			if (usingBarcodes) {
				for (Map.Entry<String, Integer> entry : cluster.getNumberOfUniquesSequencesPerBarcode().entrySet()) {
					writer.write(csvify("    |- counts per barcode"));
					writer.write(SEP);
					writer.write(SEP);
					// The NO_BARCODE key is shown as an empty barcode cell.
					writer.write(csvify(Cluster.NO_BARCODE.equals(entry.getKey()) ? "" : entry.getKey()));
					writer.write(SEP);
					writer.write(csvify("" + entry.getValue()));
					writer.write(SEP);
					writer.write(csvify("" + cluster.getNumberOfAllSequencesPerBarcode().get(entry.getKey())));
					writer.write(SEP);
					writer.write(SEP);
					writer.write(SEP);
					writer.write(SEP);
					writer.newLine();
				}
			}
		}

		@Override
		public void writeRepresentative(InputSequence rep, BufferedWriter writer)
				throws IOException {
			writer.write(csvify("        |- Sequence " + rep.getInternalId() + " (Representative)"));
			writeRestOfSequence(rep, writer);
		}

		@Override
		public void writeSequence(InputSequence seq, BufferedWriter writer)
				throws IOException {
			writer.write(csvify("        |- Sequence " + seq.getInternalId()));
			writeRestOfSequence(seq, writer);
		}
		
		/**
		 * Puts the sequence's count in the sequences column, leaving the clusters and unique-tags
		 * cells empty; with barcodes the sequence's own barcode fills the barcode cell, or it is
		 * left empty when the sequence has none.
		 */
		private void writeRestOfSequence(InputSequence seq, BufferedWriter writer)
				throws IOException {
			writer.write(SEP);
			writer.write(SEP);
			
			if (usingBarcodes) {
				writer.write(csvify(seq.getBarcodeSequence() == null ? "" : seq.getBarcodeSequence()));
				writer.write(SEP);
			}
			writer.write(SEP);	
			writer.write(csvify("" + seq.getCount()));
			writer.write(SEP);
			writer.write(csvify(seq.getSeqId()));
			writer.write(SEP);
			writer.write(csvify(seq.getString()));
			writer.write(SEP);
			writer.write(SEP);
			writer.newLine();
		}
	}
	
	/**
	 * Columns are Systematic, clusters, uniques over all barcodes, one uniques column per barcode,
	 * sequences over all barcodes, one sequences column per barcode, ID, sequence, quality and
	 * accession; that is 8 + 2n columns for n barcodes, in the sorted order of the set.
	 */
	private class TableFormatExporter implements SystematicsTreeExporter {
		private final SortedSet<String> barcodes;

		private TableFormatExporter(SortedSet<String> barcodes) {
			this.barcodes = barcodes;
		}

		@Override
		public void writeHeader(BufferedWriter writer) throws IOException {
			writer.write("Systematic" + SEP + "Number of Clusters");
			
			writer.write(SEP + "Uniques all barcodes");
			for (String barcode : barcodes) {
				writer.write(SEP + "Uniques " + barcode);
			}
			
			writer.write(SEP + "Sequences all barcodes");
			for (String barcode : barcodes) {
				writer.write(SEP + "Sequences " + barcode);
			}
			
			writer.write(SEP +
							"Sequence ID" + SEP +
							"Sequence" + SEP +
							"Quality of Blast Hit" + SEP +
							"Blast Hit Genbank Accession Number");
			writer.newLine();
		}

		@Override
		public void writeTaxon(SystematicsNode systematicsNode, BufferedWriter writer)
				throws IOException {
			assert systematicsNode.getType() == SystematicsNode.Type.TAXON;
			

			Systematic systematic = systematicsNode.getSystematic();
			if (systematic == null) {
				writer.write(csvify(systematicsNode.getShortView(ToStringMode.ASCII)));
			} else {
				writer.write(csvify(systematicsNode.getSystematic().getFullName(" / ")));
			}
			
			writer.write(SEP);
			writer.write(csvify("" + systematicsNode.getNumberOfAllClusters()));
			
			writer.write(SEP);
			writer.write(csvify("" + systematicsNode.getNumberOfUniqueTags()));
			
			writer.write(SEP);
			Map<String, Integer> uniques = systematicsNode.getNumberOfUniquesSequencesPerBarcode();
			for (String barcode : barcodes) {
				// A barcode missing from the node's map yields an empty cell, not zero; each
				// per-barcode cell is followed by its own separator, so no extra one is needed
				// before the next total.
				writer.write(csvify(uniques.containsKey(barcode) ? "" + uniques.get(barcode) : ""));
				writer.write(SEP);
			}
			
			writer.write(csvify("" + systematicsNode.getNumberOfAllSequences()));
			writer.write(SEP);
			Map<String, Integer> seqs = systematicsNode.getNumberOfAllSequencesPerBarcode();
			for (String barcode : barcodes) {
				writer.write(csvify(seqs.containsKey(barcode) ? "" + seqs.get(barcode) : ""));
				writer.write(SEP);
			}
			
			writer.write(SEP);
			writer.write(SEP);
			writer.write(SEP);
			writer.newLine();
		}

		@Override
		public void writeCluster(Cluster cluster, BlastHit blastHit,
				BufferedWriter writer) throws IOException {
			// Unlike the list layout, per-barcode counts go into this same line, so no extra lines
			// follow.
			writer.write(csvify("    |- "+ "Cluster " + cluster.getClusterId()));
			writer.write(SEP);
			writer.write(SEP);
			
			writer.write(csvify(""+cluster.getNumberOfUniqueSequences()));
			writer.write(SEP);
			Map<String, Integer> uniques = cluster.getNumberOfUniquesSequencesPerBarcode();
			for (String barcode : barcodes) {
				writer.write(csvify(uniques.containsKey(barcode) ? "" + uniques.get(barcode) : ""));
				writer.write(SEP);
			}
			
			writer.write(csvify(""+cluster.getNumberOfAllSequences()));
			writer.write(SEP);
			Map<String, Integer> seqs = cluster.getNumberOfAllSequencesPerBarcode();
			for (String barcode : barcodes) {
				writer.write(csvify(seqs.containsKey(barcode) ? "" + seqs.get(barcode) : ""));
				writer.write(SEP);
			}
			
			writer.write(SEP);
			writer.write(SEP);
			if(blastHit != null)
				writer.write(csvify("" + (blastHit.getScore() / 100f) + "%"));
			writer.write(SEP);
			if(blastHit != null) {
				String accNo = blastHit.getProperties().get("GenebankAccessionNumber");
				
				writer.write(csvify(accNo != null ? accNo : "n.n."));
			}
			writer.newLine();
		}

		@Override
		public void writeRepresentative(InputSequence rep, BufferedWriter writer)
				throws IOException {
			writer.write(csvify("        |- Sequence " + rep.getInternalId() + " (Representative)"));
			writeRestOfSeq(rep, writer);
		}

		@Override
		public void writeSequence(InputSequence seq, BufferedWriter writer)
				throws IOException {
			writer.write(csvify("        |- Sequence " + seq.getInternalId()));
			writeRestOfSeq(seq, writer);
		}
		
		/**
		 * A sequence with no barcode is matched under NO_BARCODE, the same key the barcode set
		 * uses. Example with barcodes {AC, GT}, own barcode GT and count 5:
		 * label;;;;1;5;;5;id;seq;; where the uniques total stays empty and only the GT columns are
		 * filled.
		 */
		private void writeRestOfSeq(InputSequence seq, BufferedWriter writer)
				throws IOException {			
			String ownBarcode = seq.getBarcodeSequence() == null ? Cluster.NO_BARCODE : seq.getBarcodeSequence();
			writer.write(SEP);
			writer.write(SEP);
			
			writer.write(SEP);
			
			for (String barcode : barcodes) {
				if (barcode.equals(ownBarcode))
					writer.write("1");
				writer.write(SEP);
			}
			
			writer.write(csvify("" + seq.getCount()));
			writer.write(SEP);
			for (String barcode : barcodes) {
				if (barcode.equals(ownBarcode))
					writer.write("" + seq.getCount());
				writer.write(SEP);
			}
			
			writer.write(csvify(seq.getSeqId()));
			writer.write(SEP);
			writer.write(csvify(seq.getString()));
			// The last two separators leave the quality and accession cells empty.
			writer.write(SEP);
			writer.write(SEP);
			writer.newLine();
		}
	}

}
