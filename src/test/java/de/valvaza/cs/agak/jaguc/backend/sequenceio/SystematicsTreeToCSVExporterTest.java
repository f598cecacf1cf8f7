/*
 * Checks SystematicsTreeToCSVExporter on a run of four clusters with BLAST hits and barcoded
 * reads. A systematics tree is built from the run and shown in a JTree with every row expanded. It
 * is then exported to a semicolon-separated file, and the file's lines are compared. The list
 * layout writes one line per taxon, cluster, barcode count and sequence; the table layout gives
 * each barcode its own columns for uniques and sequences instead. A settings key handed to the
 * exporter before export picks the layout.
 */
package de.valvaza.cs.agak.jaguc.backend.sequenceio;

import static org.junit.Assert.assertEquals;

import de.valvaza.cs.agak.jaguc.data.AlphabetImpl;
import de.valvaza.cs.agak.jaguc.data.BlastHit;
import de.valvaza.cs.agak.jaguc.data.BlastHitImpl;
import de.valvaza.cs.agak.jaguc.data.ClusterImpl;
import de.valvaza.cs.agak.jaguc.data.InputSequenceImpl;
import de.valvaza.cs.agak.jaguc.data.SampleRunImpl;
import de.valvaza.cs.agak.jaguc.data.evalutation.SystematicsTreeBuilder;
import de.valvaza.cs.agak.jaguc.data.settings.Key;
import de.valvaza.cs.agak.jaguc.data.settings.MutableSettings;
import de.valvaza.cs.agak.jaguc.data.settings.SettingsImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import javax.swing.JTree;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystematicsTreeToCSVExporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Run shared by the helpers; export and the last test set its filter and clusters before
	 * writing.
	 */
	private final SampleRunImpl run = new SampleRunImpl();

	/**
	 * Builds a cluster whose first sequence is seqs[0], the one the export marks as
	 * Representative, with the rest added after it; a null hitLine leaves the cluster without a
	 * hit.
	 */
	private ClusterImpl cluster(int id, String hitLine, int score, InputSequenceImpl... seqs) {
		ClusterImpl c = new ClusterImpl(run, seqs[0]);
		for (int i = 1; i < seqs.length; i++) {
			c.addSequence(seqs[i]);
		}
		c.setClusterId(id);
		if (hitLine != null) {
			// Scores below 9700 pass true as the last argument; cluster 3, scored 9000, is the
			// case that ends up under Unspecified.
			c.storeBlastHit(BlastHitImpl.fromBlastDbCommentLine(BlastHit.Type.BEST_FIT,
					(short) score, hitLine, score < 9700));
		}
		return c;
	}

	private static InputSequenceImpl seq(int id, String seqId, String s, int count, String bc) {
		// The last argument is the read's barcode; null stands for a read without one.
		return new InputSequenceImpl(null, id, seqId, s, count, false, bc);
	}

	private List<String> export(boolean tableLayout) throws Exception {
		// Hit line with accession AB1 and an organism of genus and species, shared by clusters 0
		// and 3.
		String sac = ">AB1 GenebankAccessionNumber=AB1 GenebankOrganism=Saccharomyces cerevisiae";
		// A filter that cuts 4-symbol barcodes, matching the four-letter barcodes of the reads.
		run.setFilter(new DefaultSequenceFilter.Builder().withAlphabet(new AlphabetImpl("ACGT"))
				.withBarcodeOfLength(4).build());
		// Cluster 0 has two reads with barcodes AAAA and CCCC; cluster 1 has a read whose id and
		// hit contain the separator and quotes; cluster 2 has no hit; cluster 3 has a hit scored
		// 9000.
		run.setClusters(Arrays.asList(
				cluster(0, sac, 9900, seq(1, "r1", "ACGT", 3, "AAAA"), seq(2, "r2", "ACGA", 1, "CCCC")),
				cluster(1, "X GenebankAccessionNumber=A;1 GenebankOrganism=Candida \"x\";y", 9800,
						seq(3, "r3;x", "TTTT", 2, "CCCC")),
				cluster(2, null, 0, seq(4, "r4", "GGGG", 1, "AAAA")),
				cluster(3, sac, 9000, seq(5, "r5", "CCCC", 1, "AAAA"))));
		return write(tableLayout);
	}

	private List<String> write(boolean tableLayout) throws Exception {
		JTree tree = new JTree(SystematicsTreeBuilder.buildTree(run, BlastHit.Type.BEST_FIT));
		// getRowCount is read on each pass, so rows that appear under an expanded node are
		// expanded too.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
		MutableSettings settings = SettingsImpl.newDefaults();
		// The key takes its value as the string true or false.
		settings.setString(Key.CSV_EXPORT_USE_TABLE_LAYOUT, "" + tableLayout);
		SystematicsTreeToCSVExporter exporter = new SystematicsTreeToCSVExporter();
		// Reports every key as changed, so the exporter takes up all settings, the layout among
		// them.
		exporter.onSettingsChanged(settings, EnumSet.allOf(Key.class));
		File file = tmp.newFile();
		exporter.export(run, tree, file);
		return Files.readAllLines(file.toPath());
	}

	@Test
	public void listLayoutWithBarcodes() throws Exception {
		// After the header comes the All clusters line: 4 clusters, 5 uniques and 8 reads
		// (3+1+2+1+1). Then come the taxa, with their clusters, barcode counts and sequences
		// indented beneath. Scores are shown as percents, so 9900 becomes 99.0%.
		assertEquals(Arrays.asList(
				"Systematic;Number of Clusters;Barcode Sequence;Number of Unique Tags;"
						+ "Number of Sequences;Sequence ID;Sequence;Quality of Blast Hit;"
						+ "Blast Hit Genbank Accession Number",
				"All clusters;4;;5;8;;;;",
				"Candida;1;;1;2;;;;",
				// separators become spaces, quotes are doubled inside a quoted value
				"\"Candida / \"\"x\"\" y\";1;;1;2;;;;",
				"    |- Cluster 1;;;1;2;;;98.0%;A 1",
				"    |- counts per barcode;;CCCC;1;2;;;;",
				"        |- Sequence 3 (Representative);;CCCC;;2;r3 x;TTTT;;",
				"Saccharomyces;1;;2;4;;;;",
				"Saccharomyces / cerevisiae;1;;2;4;;;;",
				"    |- Cluster 0;;;2;4;;;99.0%;AB1",
				"    |- counts per barcode;;AAAA;1;3;;;;",
				"    |- counts per barcode;;CCCC;1;1;;;;",
				"        |- Sequence 1 (Representative);;AAAA;;3;r1;ACGT;;",
				"        |- Sequence 2;;CCCC;;1;r2;ACGA;;",
				// a hit below the threshold names no taxon
				"Unspecified;1;;1;1;;;;",
				"    |- Cluster 3;;;1;1;;;90.0%;AB1",
				"    |- counts per barcode;;AAAA;1;1;;;;",
				"        |- Sequence 5 (Representative);;AAAA;;1;r5;CCCC;;",
				"No BLAST hit;1;;1;1;;;;",
				"    |- Cluster 2;;;1;1;;;;",
				"    |- counts per barcode;;AAAA;1;1;;;;",
				"        |- Sequence 4 (Representative);;AAAA;;1;r4;GGGG;;"), export(false));
	}

	@Test
	public void tableLayoutHasOneColumnPerBarcode() throws Exception {
		// The table columns are all barcodes, then one column per barcode, first for uniques and
		// again for sequences.
		List<String> lines = export(true);
		assertEquals("Systematic;Number of Clusters;Uniques all barcodes;Uniques AAAA;"
				+ "Uniques CCCC;Sequences all barcodes;Sequences AAAA;Sequences CCCC;Sequence ID;"
				+ "Sequence;Quality of Blast Hit;Blast Hit Genbank Accession Number", lines.get(0));
		// Candida's one unique with 2 reads is all in the CCCC column, and the AAAA cell is left
		// empty rather than 0.
		assertEquals("Candida;1;1;;1;2;;2;;;;", lines.get(2));
		assertEquals("    |- Cluster 1;;1;;1;2;;2;;;98.0%;A 1", lines.get(4));
		assertEquals("        |- Sequence 3 (Representative);;;;1;2;;2;r3 x;TTTT;;", lines.get(5));
		// Cluster 0 has 2 uniques split 1 and 1, and 4 reads split 3 and 1.
		assertEquals("    |- Cluster 0;;2;1;1;4;3;1;;;99.0%;AB1", lines.get(8));
		assertEquals("No BLAST hit;1;1;1;;1;1;;;;;", lines.get(14));
		assertEquals("    |- Cluster 2;;1;1;;1;1;;;;;", lines.get(15));
		// The 22 list lines less the five counts-per-barcode lines, which the table layout folds
		// into columns.
		assertEquals(17, lines.size());
	}

	@Test
	public void tableLayoutCountsSequencesWithoutBarcodeUnderNone() throws Exception {
		run.setFilter(new DefaultSequenceFilter.Builder().withAlphabet(new AlphabetImpl("ACGT"))
				.withBarcodeOfLength(4).build());
		// Read r2 carries no barcode.
		run.setClusters(Arrays.asList(cluster(0, null, 0, seq(1, "r1", "ACGT", 3, "AAAA"), seq(2, "r2", "ACGA", 2, null))));
		List<String> lines = write(true);
		// Reads without a barcode get a column named none.
		assertEquals("Systematic;Number of Clusters;Uniques all barcodes;Uniques AAAA;Uniques none;"
				+ "Sequences all barcodes;Sequences AAAA;Sequences none;Sequence ID;Sequence;"
				+ "Quality of Blast Hit;Blast Hit Genbank Accession Number", lines.get(0));
		// Cluster 0 has 2 uniques and 5 reads, split 3 under AAAA and 2 under none.
		assertEquals("    |- Cluster 0;;2;1;1;5;3;2;;;;", lines.get(3));
		assertEquals("        |- Sequence 2;;;;1;2;;2;r2;ACGA;;", lines.get(5));
	}
}
