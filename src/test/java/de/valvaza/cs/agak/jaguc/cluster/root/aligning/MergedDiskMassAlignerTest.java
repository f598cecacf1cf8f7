/*
 * Writes a similarity file for eight short sequences with WritingDiskAligner and reads it back
 * through MergedDiskMassAligner. The test checks that rows come out from the last sequence's row
 * down to row 0, that skipRows passes over whole rows, and that the end is reported with null. The
 * merged aligner is given the folder, prefix, job id and suffix that together make the name the
 * writer used.
 */
package de.valvaza.cs.agak.jaguc.cluster.root.aligning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.valvaza.cs.agak.jaguc.backend.aligning.CommutingAligner;
import de.valvaza.cs.agak.jaguc.backend.aligning.MassAligners;
import de.valvaza.cs.agak.jaguc.backend.aligning.preprocessing.Preprocessors;
import de.valvaza.cs.agak.jaguc.backend.aligning.transforming.HoppsListGenerator;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.DefaultSequenceFilter;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.ListReader;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.SequenceFilter;
import de.valvaza.cs.agak.jaguc.backend.simfiles.SimilarityFileHeader;
import de.valvaza.cs.agak.jaguc.backend.simfiles.WritingDiskAligner;
import de.valvaza.cs.agak.jaguc.data.AlphabetImpl;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.InputSequenceImpl;
import de.valvaza.cs.agak.jaguc.data.aligning.IUBScore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergedDiskMassAlignerTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void rowsAndSkippedRowsOfAMergedFile() throws Exception {
		// Each string differs from the one before it in a single position.
		String[] strings = { "ACGTACGT", "ACGTACGA", "ACGAACGA", "TCGAACGA", "TCGATCGA", "TGGATCGA", "TGGATCTA",
				"TGGTTCTA" };
		List<InputSequence> sequences = new ArrayList<InputSequence>();
		for (int i = 0; i < strings.length; i++)
			sequences.add(new InputSequenceImpl(null, i, "s" + i, strings[i]));
		SequenceFilter filter = new DefaultSequenceFilter.Builder().withAlphabet(new AlphabetImpl("ACGT")).build();
		// The folder ends in a separator, so folder + "SimFile_job.jsf" names a file inside it,
		// and the merged aligner gets the same pieces.
		String folder = temp.getRoot().getAbsolutePath() + File.separator;

		// the merged file has the layout of a similarity file: header, then rows n-1 .. 0
		WritingDiskAligner writer = new WritingDiskAligner(new File(folder + "SimFile_job.jsf"),
				new CommutingAligner(new HoppsListGenerator(filter.getAlphabet(), new ListReader(sequences, filter)),
						new IUBScore('T'), 2),
				new SimilarityFileHeader(8, "sum", filter, MassAligners.CLUSTER_ALIGNER, new IUBScore('T'),
						Preprocessors.HOPPS_LIST_GENERATOR));
		// The matrix is taken before close so the file can be compared with the values the writer
		// computed.
		short[][] matrix = writer.getSimilaritiesMatrix();
		writer.close();
		// 8750 is the stored similarity of s1 to s0, which differ only in their last base.
		assertEquals(8750, matrix[1][0]);

		MergedDiskMassAligner merged = new MergedDiskMassAligner(sequences, folder, "SimFile_", "job", ".jsf");
		assertEquals(8, merged.header.numberOfSequences);
		// The first row read is row 7, the last sequence's; skipping two then passes rows 6 and 5,
		// so row 4 comes next.
		assertArrayEquals(matrix[7], merged.getNextSimilaritiesMatrixRow());
		merged.skipRows(2);
		assertArrayEquals(matrix[4], merged.getNextSimilaritiesMatrixRow());
		merged.skipRows(1);
		// After row 3 is skipped, rows 2, 1 and 0 follow in that order and null marks the end.
		for (int i = 2; i >= 0; i--)
			assertArrayEquals(matrix[i], merged.getNextSimilaritiesMatrixRow());
		assertNull(merged.getNextSimilaritiesMatrixRow());

		// skipping past the end of the file ends the rows
		merged = new MergedDiskMassAligner(sequences, folder, "SimFile_", "job", ".jsf");
		// Skipping seven of the eight rows leaves row 0, which has no entries left of the diagonal
		// and so comes back as an empty array.
		merged.skipRows(7);
		assertArrayEquals(new short[0], merged.getNextSimilaritiesMatrixRow());
		assertNull(merged.getNextSimilaritiesMatrixRow());
	}
}
