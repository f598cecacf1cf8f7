/*
 * Exercises the sample, run, sequence, cluster and primer DAOs against the shared test database.
 * Before each test, wire() empties every table and builds the DAOs on one data source, with a
 * SqlBeanWrapperUtil that has a converter for each non-plain property type. The DAOs hold
 * references to each other, so loading or deleting a sample reaches its runs, clusters and
 * sequences. The tests store data through the DAOs, read it back, and compare ids, counts and
 * values. One test starts a second JVM to check that a data source that is never used opens no
 * connection.
 */
package de.valvaza.cs.agak.jaguc.backend.persistence;

import static org.junit.Assert.*;

import de.valvaza.cs.agak.jaguc.TestDatabase;
import de.valvaza.cs.agak.jaguc.backend.clustering.Clusterers;
import de.valvaza.cs.agak.jaguc.backend.clustering.ClusteringParameters;
import de.valvaza.cs.agak.jaguc.backend.clustering.UPGMAParametersImpl;
import de.valvaza.cs.agak.jaguc.backend.evaluation.BlastLookupParameters;
import de.valvaza.cs.agak.jaguc.backend.evaluation.BlastLookupParametersImpl;
import de.valvaza.cs.agak.jaguc.backend.persistence.convert.*;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.DefaultSequenceFilter;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.FastaImporter;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.SequenceFilter;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.SequenceImporter;
import de.valvaza.cs.agak.jaguc.data.*;
import de.valvaza.cs.agak.jaguc.data.aligning.AlignmentScore;
import de.valvaza.cs.agak.jaguc.data.aligning.IUBScore;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

import javax.sql.DataSource;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.core.io.ClassPathResource;

/** The DAOs against the test database, wired as the program wires them. */
public class PersistenceDbTest {

	/**
	 * Gives each test a fresh folder for the FASTA file that one test imports.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DataSource ds;
	private JdbcTemplate jdbc;
	private SampleDbDao sampleDao;
	private SampleRunDbDao runDao;
	private InputSequenceDbDao seqDao;
	private ClusterDbDao clusterDao;
	private PrimerDbDao primerDao;

	@Before
	public void wire() {
		ds = TestDatabase.dataSource();
		// Emptying every table first means that row counts and ids depend only on the current
		// test.
		TestDatabase.clear();
		jdbc = new JdbcTemplate(ds);
		// Registers one converter each for dates, the clustering method and its parameters, the
		// score, the filter and the BLAST parameters.
		Map<Class, TypeConverter> converters = new HashMap<Class, TypeConverter>();
		converters.put(DateTime.class, new DateTimeConverter());
		converters.put(Clusterers.class, new ClusteringMethodConverter());
		converters.put(ClusteringParameters.class, new ClusteringParametersConverter());
		converters.put(AlignmentScore.class, new AlignmentScoreConverter());
		converters.put(SequenceFilter.class, new SequenceFilterConverter());
		converters.put(BlastLookupParameters.class, new BlastLookupParametersConverter());
		SqlBeanWrapperUtil beanUtil = new SqlBeanWrapperUtil();
		beanUtil.setTypeConverters(converters);

		sampleDao = new SampleDbDao();
		runDao = new SampleRunDbDao();
		seqDao = new InputSequenceDbDao();
		clusterDao = new ClusterDbDao();
		primerDao = new PrimerDbDao();
		sampleDao.setDataSource(ds);
		runDao.setDataSource(ds);
		seqDao.setDataSource(ds);
		clusterDao.setDataSource(ds);
		primerDao.setDataSource(ds);
		sampleDao.setBeanUtil(beanUtil);
		// The sample DAO reaches runs, clusters and sequences, and the run and sequence DAOs reach
		// back to it; the primer DAO needs only the data source.
		sampleDao.setSampleRunDao(runDao);
		sampleDao.setClusterDao(clusterDao);
		sampleDao.setInputSequenceDao(seqDao);
		runDao.setBeanUtil(beanUtil);
		runDao.setClusterDao(clusterDao);
		runDao.setInputSequenceDao(seqDao);
		runDao.setSampleDao(sampleDao);
		seqDao.setSampleDao(sampleDao);
	}

	private SampleImpl newSample(String name) {
		SampleImpl sample = new SampleImpl();
		sample.setName(name);
		sample.setDescription("about " + name);
		// Uses a fixed instant with milliseconds, so the round trip can be checked to the
		// millisecond.
		sample.setCreated(new DateTime(1300000000123L));
		// Assigns the sample the id that later calls use to look it up.
		sampleDao.insertSample(sample);
		return sample;
	}

	/** A sample of four uniques (counts 1, 4, 5, 2), stored with a clustered, BLASTed run:
	 *  cluster 0 = {0, 2} (representative 2), cluster 1 = {1, 3} (representative 1). */
	private SampleRunImpl storeClusteredSample(String name) throws Exception {
		SampleImpl sample = newSample(name);
		String[] strings = { "ACGTACGTAA", "CCCCGGGGTT", "ACGTACGTAT", "CCCCGGGGTA" };
		int[] counts = { 1, 4, 5, 2 };
		List<InputSequence> seqs = new ArrayList<InputSequence>();
		Map<InputSequence, List<String>> ids = new HashMap<InputSequence, List<String>>();
		for (int i = 0; i < strings.length; i++) {
			InputSequence seq = new InputSequenceImpl(sample, i, name + "-" + i, strings[i], counts[i], false);
			seqs.add(seq);
			List<String> occurrences = new ArrayList<String>();
			// Makes one id per occurrence: name-i first, then name-i.1, name-i.2 and so on; for
			// example, a count of 4 gives name-1, name-1.1, name-1.2 and name-1.3.
			for (int c = 0; c < counts[i]; c++)
				occurrences.add(name + "-" + i + (c == 0 ? "" : "." + c));
			ids.put(seq, occurrences);
		}
		sample.setChecksum("0123456789abcdef0123456789abcdef");
		seqDao.insertSequencesForSample(sample, seqs, ids);
		sample.setSequences(seqs);

		SequenceFilter filter = new DefaultSequenceFilter.Builder().withAlphabet(new AlphabetImpl("ACGT")).build();
		SampleRunImpl run = new SampleRunImpl(sample, new DateTime(1300000100456L), Clusterers.UPGMA_AVERAGE,
				new UPGMAParametersImpl((short) 9700), filter, new IUBScore('T'));
		ClusterImpl first = new ClusterImpl(run, seqs.get(0));
		first.addSequence(seqs.get(2));
		ClusterImpl second = new ClusterImpl(run, seqs.get(1));
		second.addSequence(seqs.get(3));
		List<ClusterImpl> clusters = Arrays.asList(first, second);
		run.setClusters(clusters);
		runDao.insertSampleRunIncludingClusters(run, clusters);

		// The hit is put on the first cluster only after the run and its clusters are inserted,
		// and is then saved together with the run's BLAST parameters.
		first.storeBlastHit(BlastHitImpl.fromBlastDbCommentLine(BlastHit.Type.BEST_FIT, (short) 9900,
				">AB1 GenebankAccessionNumber=AB1 GenebankOrganism=Homo sapiens", false));
		run.setBlastLookupParameters(new BlastLookupParametersImpl("db.fna", null, 1, -3, 5, 2, 10, 9700));
		runDao.storeNewBlastHitInformation(run);
		return run;
	}

	private int rows(String table, int sampleId) {
		// Counts the rows of one table that belong to a sample.
		return jdbc.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE sampleId=?", Integer.class, sampleId);
	}

	@Test
	public void importedSampleIsReadBackWithItsSequencesAndIds() throws Exception {
		SampleImpl sample = newSample("imported");
		File file = tmp.newFile("s.fna");
		// Records a and c differ only in case; the test expects them to become one unique carrying
		// both ids, leaving three uniques from four records.
		Files.write(file.toPath(), Arrays.asList(">a", "ACGTAC", ">b", "TTTTGG", ">c", "acgtac", ">d", "GGGCCC"),
				StandardCharsets.US_ASCII);
		SequenceImporter.Result result = new FastaImporter().importSequencesFromFileFor(sample, file,
				SequenceImporter.Settings.defaults());
		sample.setChecksum(result.getChecksum());
		seqDao.insertSequencesForSample(sample, result.getSequences(), result.getSeqIds());

		MutableSample loaded = sampleDao.getSampleIncludingDependencies(sample.getSampleId());
		assertEquals("imported", loaded.getName());
		assertEquals("about imported", loaded.getDescription());
		assertEquals(1300000000123L, loaded.getCreated().getMillis());
		assertEquals(result.getChecksum(), loaded.getChecksum());
		List<InputSequence> seqs = loaded.getSequences();
		assertEquals(3, seqs.size());
		for (int i = 0; i < 3; i++) {
			InputSequence original = result.getSequences().get(i);
			// Internal ids are the positions 0, 1 and 2 in stored order.
			assertEquals(i, seqs.get(i).getInternalId());
			assertEquals(original.getString(), seqs.get(i).getString());
			assertEquals(original.getCount(), seqs.get(i).getCount());
			assertEquals(original.getSeqId(), seqs.get(i).getSeqId());
		}
		assertEquals(new HashSet<String>(Arrays.asList("a", "c")), seqDao.getSeqIdsFor(seqs.get(0)));
		// There is one entry per record, so three uniques give four.
		assertEquals(4, seqDao.getAllSequenceForUniques(seqs).size());
		assertTrue(sampleDao.getSampleIds().contains(sample.getSampleId()));
	}

	@Test
	public void runIsLoadedWithItsClustersRepresentativesAndHits() throws Exception {
		SampleRunImpl stored = storeClusteredSample("clustered");
		InputSequence firstRepresentative = stored.getClusters().get(0).getRepresentative();

		MutableSample loaded = sampleDao.getSampleIncludingDependencies(stored.getSampleId());
		assertEquals(1, loaded.getSampleRuns().size());
		SampleRun run = loaded.getSampleRuns().get(0);
		// Run ids and cluster ids count from 0 within the sample.
		assertEquals(0, run.getSampleRunId());
		assertEquals(Clusterers.UPGMA_AVERAGE, run.getClusteringMethod());
		assertEquals(1300000100456L, run.getDate().getMillis());
		assertEquals("db.fna", run.getBlastLookupParameters().getFilenameOfBlastDb());

		List<? extends MutableBlastHitCluster> clusters = run.getClusters();
		assertEquals(2, clusters.size());
		assertEquals(0, clusters.get(0).getClusterId());
		assertEquals(2, clusters.get(0).getNumberOfUniqueSequences());
		// Cluster 0 holds uniques 0 and 2, whose counts are 1 and 5: 1 + 5 = 6 sequences.
		assertEquals(6, clusters.get(0).getNumberOfAllSequences());
		assertEquals(firstRepresentative, clusters.get(0).getRepresentative());
		// Although the cluster was built starting from seqs 0, the loaded cluster reports unique 2
		// as its representative.
		assertEquals(2, clusters.get(0).getRepresentative().getInternalId());
		assertEquals(1, clusters.get(1).getRepresentative().getInternalId());
		// The loaded clusters point back at the very run object the sample holds.
		assertSame(run, clusters.get(0).getSampleRun());
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 3)), clusterDao.getInternalIds(clusters.get(1)));

		BlastHit hit = clusters.get(0).getBlastHit(BlastHit.Type.BEST_FIT);
		assertEquals(9900, hit.getScore());
		assertEquals("Homo sapiens", hit.getProperties().get("GenebankOrganism"));
		// Only a best fit on the first cluster was stored, so its max hit and the second cluster's
		// hits come back null.
		assertNull(clusters.get(0).getBlastHit(BlastHit.Type.MAX_HIT));
		assertNull(clusters.get(1).getBlastHit(BlastHit.Type.BEST_FIT));
	}

	@Test
	public void deletingRunAndSampleRemovesWhatHangsOnThem() throws Exception {
		SampleRunImpl kept = storeClusteredSample("kept");
		SampleRunImpl doomed = storeClusteredSample("doomed");
		int doomedId = doomed.getSampleId();
		// These are the five tables whose rows carry the sampleId of a sample, its runs and its
		// clusters.
		String[] tables = { "internal_sequence", "sequence", "sample_run", "cluster", "internal_sequence_to_cluster" };

		runDao.deleteSampleRun(doomed);
		assertEquals(0, rows("cluster", doomedId));
		assertEquals(0, rows("internal_sequence_to_cluster", doomedId));
		// Deleting the run removes its clusters and their links but keeps the sample's four
		// uniques.
		assertEquals(4, rows("internal_sequence", doomedId));

		sampleDao.deleteSample(doomedId);
		for (String table : tables)
			assertEquals(table, 0, rows(table, doomedId));
		// Only the kept sample's id remains, and every one of the five tables still holds rows for
		// it.
		assertEquals(Arrays.asList(kept.getSampleId()), sampleDao.getSampleIds());
		for (String table : tables)
			assertTrue(table, rows(table, kept.getSampleId()) > 0);
	}

	@Test
	public void primersAreInsertedListedByNameEditedAndDeleted() {
		PrimerImpl zeta = new PrimerImpl("zeta", "ACGTN");
		PrimerImpl alpha = new PrimerImpl("alpha", "GGCCR");
		primerDao.insertPrimer(zeta);
		primerDao.insertPrimer(alpha);
		// Each inserted primer gets its own id.
		assertTrue(zeta.getPrimerId() != alpha.getPrimerId());

		List<? extends MutablePrimer> primers = primerDao.getPrimers();
		// Primers are listed by name, alpha before zeta, although zeta was inserted first.
		assertEquals(Arrays.asList("alpha", "zeta"), Arrays.asList(primers.get(0).getName(), primers.get(1).getName()));
		assertEquals(alpha.getPrimerId(), primers.get(0).getPrimerId());

		zeta.setPattern("TTTTY");
		primerDao.editPrimer(zeta);
		primerDao.deletePrimer(alpha);
		primers = primerDao.getPrimers();
		assertEquals(1, primers.size());
		assertEquals("TTTTY", primers.get(0).getPattern());
		// Editing keeps the id and changes the pattern in place.
		assertEquals(zeta.getPrimerId(), primers.get(0).getPrimerId());
	}

	@Test
	public void schemaScriptRunsAgainOnAPopulatedDatabase() throws Exception {
		storeClusteredSample("present");
		ResourceDatabasePopulator populator = new ResourceDatabasePopulator();
		populator.addScript(new ClassPathResource(TestDatabase.SCHEMA));
		// Runs the schema script again on the filled database; the one surviving sample shows the
		// script leaves existing data in place.
		populator.populate(ds.getConnection());
		assertEquals(1, sampleDao.getSamples().size());
	}

	/** Run by {@link #exitWithoutConnectionOpensNone} in a JVM of its own: exits never connected. */
	public static void main(String[] args) {
		// Any attempt to connect prints "connecting" before failing, and the parent test looks for
		// that word in the output.
		PopulatingSingleConnectionDataSource never = new PopulatingSingleConnectionDataSource() {
			@Override
			protected Connection getConnectionFromDriver(String username, String password) throws SQLException {
				System.out.println("connecting");
				throw new SQLException("no connection here");
			}
		};
		never.setListeners(Collections.<DatabaseStatusListener>emptyList());
		// Sets a URL and returns without asking for a connection, so a connection opened at this
		// point or at JVM exit would show up in the output.
		never.setUrl("jdbc:none");
	}

	@Test
	public void exitWithoutConnectionOpensNone() throws Exception {
		// Starts the same Java with the same class path on this class's main method, with error
		// output merged into standard output.
		Process jvm = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), getClass().getName()).redirectErrorStream(true).start();
		// Reads all output before waiting, so the child cannot block on a full pipe; the output
		// also serves as the failure message.
		String out = new String(jvm.getInputStream().readAllBytes());
		assertEquals(out, 0, jvm.waitFor());
		assertFalse(out, out.contains("connecting"));
	}
}
