/*
 * Runs BlastLookup end to end on a three-entry nucleotide database that each test writes and
 * formats in a temporary folder. Headers carry key=value properties, which come back in the hits.
 * One entry is x with a few changes, one is x itself but uncultured, and one is y. The settings
 * point the lookup at the database and the folder. The tests check the best-fit and max hits
 * stored per cluster, the parameters recorded on the run, the removal of output files, and the
 * messages testSetup reports.
 */
package de.valvaza.cs.agak.jaguc.backend.evaluation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.valvaza.cs.agak.jaguc.backend.listeners.IdentificationTestListener;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.FastaExporter;
import de.valvaza.cs.agak.jaguc.data.BlastHit;
import de.valvaza.cs.agak.jaguc.data.ClusterImpl;
import de.valvaza.cs.agak.jaguc.data.InputSequenceImpl;
import de.valvaza.cs.agak.jaguc.data.SampleRunImpl;
import de.valvaza.cs.agak.jaguc.data.settings.Key;
import de.valvaza.cs.agak.jaguc.data.settings.MutableSettings;
import de.valvaza.cs.agak.jaguc.data.settings.SettingsImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the real megablast (Debian's ncbi-blast+-legacy) against a tiny database. */
public class BlastLookupTest {

	private final TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Declared before x and y so that it exists when their initializers run; the fixed seed gives
	 * the same sequences on every run.
	 */
	private final Random random = new Random(4711);
	private File db;
	private MutableSettings settings;
	private final BlastLookup lookup = new BlastLookup();
	private final String x = randomSeq(120), y = randomSeq(120);

	private String randomSeq(int length) {
		StringBuilder s = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			s.append("ACGT".charAt(random.nextInt(4)));
		}
		return s.toString();
	}

	/**
	 * Takes header and sequence pairs in turn, writes them as FASTA over db, and formats the file
	 * with formatdb in db's folder; any non-zero exit fails the test.
	 */
	private void writeDb(String... headersAndSequences) throws Exception {
		StringBuilder content = new StringBuilder();
		for (int i = 0; i < headersAndSequences.length; i += 2) {
			content.append('>').append(headersAndSequences[i]).append('\n')
					.append(headersAndSequences[i + 1]).append('\n');
		}
		FileUtils.writeStringToFile(db, content.toString());
		Process formatdb = new ProcessBuilder("formatdb", "-i", db.getName(), "-p", "F")
				.directory(db.getParentFile()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, formatdb.waitFor());
	}

	@Before
	public void setUp() throws Exception {
		tmp.create();
		db = new File(tmp.getRoot(), "db.fna");
		// Creates a link named stdin to /dev/stdin in the temp folder; the check at the end of the
		// first test expects it to be the only file left besides the database files.
		Files.createSymbolicLink(new File(tmp.getRoot(), "stdin").toPath(),
				new File("/dev/stdin").toPath());
		// x with 8 mismatches after its first 40 bases: 112/120 = 93.33% identity
		char[] near = x.toCharArray();
		// Flips positions 45, 55, ..., 115, eight in all; A becomes C and anything else becomes A,
		// so each flipped position differs from x.
		for (int i = 45; i < 120; i += 10) {
			near[i] = near[i] == 'A' ? 'C' : 'A';
		}
		writeDb("AB1 GenebankAccessionNumber=AB1 GenebankOrganism=Candida albicans",
				new String(near),
				"UN1 GenebankAccessionNumber=UN1 GenebankOrganism=Uncultured fungus", x,
				"SC1 GenebankAccessionNumber=SC1 GenebankOrganism=Saccharomyces cerevisiae", y);
		settings = SettingsImpl.newDefaults();
		settings.setString(Key.BLAST_DATABASE_FILE, db.getAbsolutePath());
		settings.setString(Key.TEMPFOLDER, tmp.getRoot().getAbsolutePath() + File.separator);
		settings.setString(Key.CPU_CORES, "1");
		// The lookup reads the settings here; later steps change the same settings object without
		// calling onSettingsChanged again.
		lookup.onSettingsChanged(settings, EnumSet.allOf(Key.class));
		lookup.setFastaExporter(new FastaExporter());
	}

	@After
	public void tearDown() {
		tmp.delete();
	}

	@Test
	public void storesBestFitAndMaxHitPerCluster() throws Exception {
		SampleRunImpl run = new SampleRunImpl();
		ClusterImpl cx = new ClusterImpl(run, new InputSequenceImpl(null, 1, "q1", x));
		ClusterImpl none = new ClusterImpl(run, new InputSequenceImpl(null, 2, "q2", randomSeq(120)));
		ClusterImpl cy = new ClusterImpl(run, new InputSequenceImpl(null, 3, "q3", y));
		List<ClusterImpl> clusters = Arrays.asList(cx, none, cy);
		// two BLAST calls: [cx, none] and [cy]; indices restart in each
		lookup.setMaxClustersPerCall(2);
		lookup.lookup(clusters);

		BlastHit max = cx.getBlastHit(BlastHit.Type.MAX_HIT);
		assertEquals("Uncultured fungus", max.getProperties().get("GenebankOrganism"));
		// UN1 holds x itself, so the max hit scores 10000, which is not below the 9700 threshold
		// checked further down.
		assertEquals(10000, max.getScore());
		assertFalse(max.isBelowThreshold());
		// the uncultured entry is never the best fit
		BlastHit best = cx.getBlastHit(BlastHit.Type.BEST_FIT);
		assertEquals("AB1", best.getProperties().get("GenebankAccessionNumber"));
		// 112 of 120 bases match, giving 9333, which is 93.33% in hundredths of a percent; that is
		// under 9700, so the hit is flagged as below the threshold.
		assertEquals(9333, best.getScore());
		assertTrue(best.isBelowThreshold());

		// The query for none is a third random draw that matches no entry, so no hit of either
		// type is stored.
		assertNull(none.getBlastHit(BlastHit.Type.BEST_FIT));
		assertNull(none.getBlastHit(BlastHit.Type.MAX_HIT));
		assertEquals("Saccharomyces cerevisiae",
				cy.getBlastHit(BlastHit.Type.BEST_FIT).getProperties().get("GenebankOrganism"));
		assertEquals("SC1", cy.getBlastHit(BlastHit.Type.MAX_HIT).getProperties()
				.get("GenebankAccessionNumber"));

		assertNotNull(run.getDate());
		assertEquals(db.getAbsolutePath(), run.getBlastLookupParameters().getFilenameOfBlastDb());
		// No threshold was set, so 9700 comes from the default settings.
		assertEquals(9700, run.getBlastLookupParameters().getTaxonSpecifiedThreshold());
		// the output files are removed
		assertEquals(Arrays.asList("stdin"), Arrays.asList(tmp.getRoot().list(
				(dir, name) -> !name.startsWith("db.fna"))));
	}

	private String testSetup() {
		final StringBuilder result = new StringBuilder();
		lookup.testSetup(new IdentificationTestListener() {
			public void reportBlastOk() {
				result.append("OK");
			}

			public void reportBlastFail(String message) {
				result.append(message);
			}
		});
		return result.toString();
	}

	@Test
	public void testSetupReportsOkOrTheFault() throws Exception {
		assertEquals("OK", testSetup());

		// The steps build on each other: the executable stays missing during the header check and
		// the missing-file check that follow.
		settings.setString(Key.BLAST_EXECUTABLE, "megablast-missing");
		assertTrue(testSetup().startsWith("IOException during Blast Call"));

		writeDb("AB1 GenebankAccessionNumber=AB1", x);
		assertEquals("The sequence-headers are in an invalid format: GenebankOrganism missing",
				testSetup());

		settings.setString(Key.BLAST_DATABASE_FILE, new File(tmp.getRoot(), "nix.fna").getPath());
		assertEquals("The given database-file doesn't exist.", testSetup());
	}
}
