/*
 * Checks FastaImporter by writing small FASTA files into a temporary folder and importing them for
 * a sample under various Settings. The tests read the counts the importer reports to a listener,
 * the kept unique sequences and their internal ids, the read ids merged into each unique, and the
 * file checksum. They also check the failure report for an unreadable file and whether the file is
 * still open after an import. A Recorder listener keeps the last success and failure tables for
 * the assertions.
 */
package de.valvaza.cs.agak.jaguc.backend.sequenceio;

import static org.junit.Assert.*;

import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.backend.TaskListener;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.SampleImpl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FastaImporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Remembers the last success or failure report. */
	static class Recorder implements TaskListener {
		/**
		 * Table of the last reportSuccess call; null until one arrives.
		 */
		Hashtable<String, Object> success;
		Hashtable<String, Object> fail;
		/**
		 * Set by every failure report, so a test can tell that a failure was reported whatever its
		 * table holds.
		 */
		boolean failed;

		public void reportSuccess(Hashtable<String, Object> results) {
			success = results;
		}

		public void reportFail(Hashtable<String, Object> results) {
			failed = true;
			fail = results;
		}

		/**
		 * Progress is not recorded; only the final reports are checked.
		 */
		public void reportProgress(String message, long done, long total) {
		}
	}

	/**
	 * Writes each line followed by a line separator in US-ASCII, replacing the file's contents,
	 * and returns the file so calls can be chained.
	 */
	static File fasta(File file, String... lines) throws IOException {
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.US_ASCII);
		return file;
	}

	/** r1, r2 (other case) and r8 are one unique; r4 and r5 (split over two lines) another;
	 *  r3 and r7 are singletons; r6 is too short. */
	static File sampleFile(File file) throws IOException {
		// Eight records in ten sequence lines; r5's sequence is split over two lines that the
		// importer must join.
		return fasta(file,
				">r1", "ACGTACGTAC",
				">r2", "acgtacgtac",
				">r3", "TTTTTTTTTTTT",
				">r4", "GGGGCCCCGGGG",
				">r5", "GGGGCCCC", "GGGG",
				">r6", "AC",
				">r7", "CCCCCAAAAA",
				">r8", "ACGTACGTAC");
	}

	/**
	 * Sample with the given id, named "sample" and the id.
	 */
	static SampleImpl sample(int id) {
		SampleImpl sample = new SampleImpl();
		sample.setSampleId(id);
		sample.setName("sample " + id);
		return sample;
	}

	@Test
	public void skippingSingletonsCountsThemAndRenumbersTheKeptUniques() throws Exception {
		FastaImporter importer = new FastaImporter();
		Recorder recorder = new Recorder();
		importer.addTaskListener(recorder);

		File file = sampleFile(tmp.newFile("a.fna"));
		// Singleton deletion with minimum length 5 drops r6 for its length and r3 and r7 as
		// singletons.
		SequenceImporter.Result result = importer.importSequencesFromFileFor(sample(1), file,
				SequenceImporter.Settings.defaults().withDeleteSingletons(true).withMinimumLength(5));

		// every record is counted, the uniques before the singletons are dropped
		assertEquals(8, recorder.success.get("total"));
		// Four uniques among the seven reads long enough: ACGTACGTAC, GGGGCCCCGGGG and the two
		// singletons.
		assertEquals(4, recorder.success.get("uniques"));
		assertEquals(2, recorder.success.get("singletons"));
		// Duplicates are reads merged into an earlier unique: r2 and r8 into r1 and r5 into r4,
		// which gives 3.
		assertEquals(3, recorder.success.get("duplicates"));

		List<? extends InputSequence> seqs = result.getSequences();
		// After the two singletons are dropped, two uniques remain.
		assertEquals(2, seqs.size());
		// internal ids close the gaps the singletons left, in reading order
		assertEquals(0, seqs.get(0).getInternalId());
		assertEquals("ACGTACGTAC", seqs.get(0).getString());
		// The count is the number of merged reads: three for r1, r2 and r8, and two for r4 and r5.
		assertEquals(3, seqs.get(0).getCount());
		assertEquals(1, seqs.get(1).getInternalId());
		assertEquals("GGGGCCCCGGGG", seqs.get(1).getString());
		assertEquals(2, seqs.get(1).getCount());
		// the id lists are found under the renumbered sequences
		assertEquals(2, result.getSeqIds().size());
		// Ids are listed in reading order, with lower-case r2 merged into upper-case r1.
		assertEquals(Arrays.asList("r1", "r2", "r8"), result.getSeqIds().get(seqs.get(0)));
		assertEquals(Arrays.asList("r4", "r5"), result.getSeqIds().get(seqs.get(1)));
		// The result carries the file's checksum as ChecksumUtil computes it.
		assertEquals(ChecksumUtil.checksum(file), result.getChecksum());
		assertEquals(32, result.getChecksum().length());
	}

	@Test
	public void keepingSingletonsKeepsReadingOrderAndIds() throws Exception {
		// With no minimum length and no singleton deletion, only truncation to 11 applies.
		SequenceImporter.Result result = new FastaImporter().importSequencesFromFileFor(sample(1),
				sampleFile(tmp.newFile("b.fna")), SequenceImporter.Settings.defaults().withTruncateAfterLength(11));
		List<? extends InputSequence> seqs = result.getSequences();
		// r6 is kept (no minimum); truncation makes r3 11 long
		assertEquals(5, seqs.size());
		// Internal ids run from 0 to 4 without gaps.
		for (int i = 0; i < seqs.size(); i++) {
			assertEquals(i, seqs.get(i).getInternalId());
		}
		// Index 1 is r3, cut from 12 to 11 symbols.
		assertEquals("TTTTTTTTTTT", seqs.get(1).getString());
		// Index 3 is r6, the two-symbol read, kept because no minimum is set.
		assertEquals("AC", seqs.get(3).getString());
	}

	@Test
	public void anUnreadableFileIsReportedWithItsException() throws Exception {
		FastaImporter importer = new FastaImporter();
		Recorder recorder = new Recorder();
		importer.addTaskListener(recorder);
		// Never created, so opening it fails.
		File missing = new File(tmp.getRoot(), "missing.fna");
		try {
			importer.importSequencesFromFileFor(sample(1), missing, SequenceImporter.Settings.defaults());
			fail("no exception");
		} catch (BackendException ex) {
			// The failure is both reported to the listener and thrown.
			assertTrue(recorder.failed);
			// the panel reads the cause from this key
			assertSame(ex, recorder.fail.get("BackendException"));
		}
	}

	/** @return how many descriptors of this JVM are open on the file (Linux) */
	static int handlesOn(File file) throws IOException {
		int n = 0;
		// Lists this process's descriptor links; each link names the file that descriptor is open
		// on.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					// Compares with the file's real path because the links hold resolved paths.
					n += Files.readSymbolicLink(fd).equals(file.toPath().toRealPath()) ? 1 : 0;
				} catch (IOException closedMeanwhile) {
				}
			}
		}
		return n;
	}

	@Test
	public void theFileIsClosedAfterASucceedingOrFailingImport() throws Exception {
		File file = sampleFile(tmp.newFile("c.fna"));
		new FastaImporter().importSequencesFromFileFor(sample(1), file, SequenceImporter.Settings.defaults());
		// After a successful import, no descriptor points at the file.
		assertEquals(0, handlesOn(file));
		// A file with no header line makes the import fail.
		File noFasta = fasta(tmp.newFile("d.fna"), "no header");
		try {
			new FastaImporter().importSequencesFromFileFor(sample(1), noFasta, SequenceImporter.Settings.defaults());
			fail("no exception");
		} catch (BackendException ex) {
			// Even when the import throws, the file is no longer open.
			assertEquals(0, handlesOn(noFasta));
		}
	}
}
