/*
 * Runs a small local aligning job that writes a similarity file, then clusters its result with
 * UPGMA at two thresholds. It then reads the file back: its header and size, its internal
 * validity, the rows in the order they are served, skipped rows, and clustering from the file
 * alone. A second test writes a file that stops after one row and one that loses its last bytes,
 * and checks that neither is valid. The sample and the filter are shared, so the reading aligner
 * sees the same filtered sequences as the writer.
 */
package de.valvaza.cs.agak.jaguc.backend.simfiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.valvaza.cs.agak.jaguc.backend.aligning.CommutingAligner;
import de.valvaza.cs.agak.jaguc.backend.aligning.MassAligner;
import de.valvaza.cs.agak.jaguc.backend.aligning.MassAligners;
import de.valvaza.cs.agak.jaguc.backend.aligning.preprocessing.Preprocessors;
import de.valvaza.cs.agak.jaguc.backend.aligning.transforming.HoppsListGenerator;
import de.valvaza.cs.agak.jaguc.backend.clustering.ClustererFactory;
import de.valvaza.cs.agak.jaguc.backend.clustering.Clusterers;
import de.valvaza.cs.agak.jaguc.backend.clustering.UPGMAParametersImpl;
import de.valvaza.cs.agak.jaguc.backend.clustering.Clusterer;
import de.valvaza.cs.agak.jaguc.backend.remote.InProcessMassAligner;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.DefaultSequenceFilter;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.ListReader;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.SequenceFilter;
import de.valvaza.cs.agak.jaguc.data.AlphabetImpl;
import de.valvaza.cs.agak.jaguc.data.Cluster;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.InputSequenceImpl;
import de.valvaza.cs.agak.jaguc.data.SampleRunImpl;
import de.valvaza.cs.agak.jaguc.data.aligning.IUBScore;
import de.valvaza.cs.agak.jaguc.remote.MassAligningJobImpl;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A local analysis run's aligning, clustering and similarity file, and a new run from that file. */
public class SimilarityFileTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Two 40-symbol sequences, each the seed of one family in the sample.
	 */
	static final String A = "ACGTTGCAAGCTTACGGATCCATGCAAGTCGATCGGCTAA";
	static final String B = "TTGACCGTAGGCTAGCTTAACGGCATCGATTACGGCAATC";

	/**
	 * Replaces the symbol at position with symbol; the length stays the same.
	 */
	static String mutate(String s, int position, char symbol) {
		return s.substring(0, position) + symbol + s.substring(position + 1);
	}

	/** Two families a few per cent apart within, an identical pair, and one sequence too short to pass. */
	static List<InputSequence> sample() {
		// Index 3, ACGT, is shorter than the filter's minimum of 20, and indexes 0 and 5 hold the
		// same string. A's family is s0, s1 and s5; B's family is s2, s4 and s6.
		String[] strings = { A, mutate(A, 10, 'G'), B, "ACGT", mutate(B, 5, 'A'), A, mutate(mutate(B, 30, 'C'), 31, 'C') };
		List<InputSequence> sequences = new ArrayList<InputSequence>();
		for (int i = 0; i < strings.length; i++)
			sequences.add(new InputSequenceImpl(null, i, "s" + i, strings[i], 1 + i % 3, false));
		return sequences;
	}

	/**
	 * Keeps reads of only A, C, G and T that are at least 20 long; the file's header stores this
	 * filter too.
	 */
	static final SequenceFilter FILTER = new DefaultSequenceFilter.Builder().withAlphabet(new AlphabetImpl("ACGT"))
			.withMinimumLength(20).build();

	/**
	 * Clusters a new run at the given threshold and returns a sorted set of sorted id sets, so the
	 * string does not depend on cluster or member order.
	 */
	private static String clusters(Clusterer clusterer, int threshold) throws Exception {
		// Similarities are in hundredths of a percent, so a threshold of 9000 means 90%.
		SampleRunImpl run = new SampleRunImpl(null, new DateTime(), Clusterers.UPGMA_AVERAGE,
				new UPGMAParametersImpl((short) threshold), FILTER, new IUBScore('T'));
		clusterer.cluster(run);
		Set<String> result = new TreeSet<String>();
		for (Cluster cluster : run.getClusters()) {
			Set<String> ids = new TreeSet<String>();
			for (InputSequence sequence : cluster.getSequences())
				ids.add(sequence.getSeqId());
			result.add(ids.toString());
		}
		return result.toString();
	}

	@Test
	public void localRunWritesAFileThatANewRunReadsBack() throws Exception {
		File file = temp.newFile("sample.jsf");
		ExecutorService executor = Executors.newSingleThreadExecutor();
		InProcessMassAligner local = new InProcessMassAligner();
		local.setExecutorService(executor);
		MassAligningJobImpl job = new MassAligningJobImpl("MAJ_1", sample(), new IUBScore('T'), "sum", FILTER, file);
		// The job runs in-process on a single-thread executor with the file as its output; get
		// waits for the finished aligner.
		MassAligner aligner = local.executeJob(job, false).get();
		executor.shutdown();

		Clusterer clusterer = ClustererFactory.createClusterer(Clusterers.UPGMA_AVERAGE, aligner, "", (short) 10000);
		String families = "[[s0, s1, s5], [s2, s4, s6]]";
		// At 9000 the two families form; at 10000 only the identical pair s0 and s5 stays
		// together.
		assertEquals(families, clusters(clusterer, 9000));
		assertEquals("[[s0, s5], [s1], [s2], [s4], [s6]]", clusters(clusterer, 10000));

		SimilarityFile simFile = new SimilarityFile(file);
		SimilarityFileHeader header = simFile.getHeader();
		// Six sequences remain once the filter drops s3.
		assertEquals(new SimilarityFileHeader(6, "sum", FILTER, MassAligners.COMMUTING_ALIGNER, new IUBScore('T'),
				Preprocessors.HOPPS_LIST_GENERATOR), header);
		// For n = 6 this is the header plus 15 shorts, that is 30 bytes of matrix.
		assertEquals("header and n(n-1)/2 shorts", file.length(), WritingDiskAligner.estimateFileSize(header));
		assertTrue(simFile.isInternallyValid());

		// the reading aligner filters the sample's sequences again and holds the written rows
		MassAligner reading = simFile.getReadingMassAligner(sample());
		List<String> ids = new ArrayList<String>();
		for (InputSequence sequence : reading.getSequences())
			ids.add(sequence.getSeqId());
		// s3 is missing because the filter drops it again on reading.
		assertEquals("[s0, s1, s2, s4, s5, s6]", ids.toString());
		short[][] computed = aligner.getSimilaritiesMatrix();
		// Rows are served from the last to the first, row i holding i similarities, with null
		// after row 0.
		for (int i = computed.length - 1; i >= 0; i--)
			assertArrayEquals(computed[i], reading.getNextSimilaritiesMatrixRow());
		assertNull(reading.getNextSimilaritiesMatrixRow());
		// 39 of 40 positions equal gives 97.5%, stored as 9750.
		assertEquals(9750, computed[1][0]); // one substitution in 40

		// skipped rows are passed over in what the reader has buffered, too
		MassAligner skipping = simFile.getReadingMassAligner(sample());
		// The first row served is row 5; skipping two passes over rows 4 and 3, so row 2 comes
		// next.
		assertArrayEquals(computed[5], skipping.getNextSimilaritiesMatrixRow());
		skipping.skipRows(2);
		assertArrayEquals(computed[2], skipping.getNextSimilaritiesMatrixRow());

		// Clustering from the file alone gives the same two families.
		Clusterer fromFile = ClustererFactory.createClusterer(Clusterers.UPGMA_AVERAGE,
				simFile.getReadingMassAligner(sample()), "", (short) 10000);
		assertEquals(families, clusters(fromFile, 9000));
	}

	@Test
	public void cutOffFilesAreNotValid() throws Exception {
		// The same header as in the first test.
		SimilarityFileHeader header = new SimilarityFileHeader(6, "sum", FILTER, MassAligners.COMMUTING_ALIGNER,
				new IUBScore('T'), Preprocessors.HOPPS_LIST_GENERATOR);

		// writing stopped after the first row: the other cells still hold the -1 they were prepared with
		File aborted = temp.newFile("aborted.jsf");
		// Builds a writer over the filtered sample, aligning with the score the header names.
		WritingDiskAligner writer = new WritingDiskAligner(aborted, new CommutingAligner(new HoppsListGenerator(
				FILTER.getAlphabet(), new ListReader(sample(), FILTER)), new IUBScore('T'), 2), header);
		// The first row has 5 entries for 6 sequences, and the writer is closed before any further
		// row.
		assertEquals(5, writer.getNextSimilaritiesMatrixRow().length);
		writer.close();
		assertFalse(new SimilarityFile(aborted).isInternallyValid());

		// Writing the whole matrix into the same file makes it valid.
		writer = new WritingDiskAligner(aborted, new CommutingAligner(new HoppsListGenerator(FILTER.getAlphabet(),
				new ListReader(sample(), FILTER)), new IUBScore('T'), 2), header);
		writer.writeCompleteMatrix();
		writer.close();
		assertTrue(new SimilarityFile(aborted).isInternallyValid());

		// the file ends before its last row
		File truncated = temp.newFile("truncated.jsf");
		Files.copy(aborted.toPath(), truncated.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		RandomAccessFile raf = new RandomAccessFile(truncated, "rw");
		// Two bytes are one short, so the last row loses its final value.
		raf.setLength(raf.length() - 2);
		raf.close();
		assertFalse(new SimilarityFile(truncated).isInternallyValid());
	}
}
