/*
 * Checks the cluster path end to end on the test database. A job is split into blocks, the blocks
 * are written as MiniJobs, a background Slave thread computes them directly from the tables, and
 * MiniSimMergerDiskImpl merges the results into a MassAligner whose rows must equal a local
 * CommutingAligner's matrix. Because the Slave cuts short the first MiniSim it writes, that
 * MiniJob must be reset and computed again. A second test makes garbage removal throw and checks
 * that SplittingRemoteMassAligner in delete mode still returns the merged aligner.
 */
package de.valvaza.cs.agak.jaguc.cluster.root.aligning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.valvaza.cs.agak.jaguc.TestDatabase;
import de.valvaza.cs.agak.jaguc.backend.aligning.CommutingAligner;
import de.valvaza.cs.agak.jaguc.backend.aligning.GlobalAligner;
import de.valvaza.cs.agak.jaguc.backend.aligning.MassAligner;
import de.valvaza.cs.agak.jaguc.backend.aligning.transforming.HoppsListGenerator;
import de.valvaza.cs.agak.jaguc.backend.persistence.convert.SerializationUtil;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.DefaultSequenceFilter;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.ListReader;
import de.valvaza.cs.agak.jaguc.cluster.root.RootDBHandlerImpl;
import de.valvaza.cs.agak.jaguc.cluster.root.aligning.merging.MiniSimMergerDiskImpl;
import de.valvaza.cs.agak.jaguc.cluster.root.aligning.splitting.BlockJobSplitter;
import de.valvaza.cs.agak.jaguc.cluster.root.aligning.writing.MiniJobWriterDbImpl;
import de.valvaza.cs.agak.jaguc.data.AlphabetImpl;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.InputSequenceImpl;
import de.valvaza.cs.agak.jaguc.data.PrimerImpl;
import de.valvaza.cs.agak.jaguc.data.aligning.IUBScore;
import de.valvaza.cs.agak.jaguc.data.settings.Key;
import de.valvaza.cs.agak.jaguc.data.settings.SettingsImpl;
import de.valvaza.cs.agak.jaguc.remote.MassAligningJob;
import de.valvaza.cs.agak.jaguc.remote.MassAligningJobImpl;
import de.valvaza.cs.agak.jaguc.remote.Strategy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A job split into MiniJobs, computed by a slave working on the tables as the stand-in slave does,
 * and merged, gives the matrix the local aligner gives.
 */
public class SplitAndMergeDbTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Before
	public void clear() {
		TestDatabase.clear();
	}

	@Test
	public void mergedMiniSimsOfASplitJobEqualTheLocalMatrix() throws Exception {
		// The fixed seed gives the same sequences, and so the same blocks and expected matrix, on
		// every run.
		Random random = new Random(3);
		List<InputSequence> sequences = new ArrayList<InputSequence>();
		for (int i = 0; i < 26; i++) {
			StringBuilder s = new StringBuilder(i == 4 || i == 17 ? "" : "GGCCA"); // the filter drops 4 and 17
			// Each random tail is 20 + nextInt(15) bases long, so between 20 and 34.
			for (int k = 20 + random.nextInt(15); k > 0; k--)
				s.append("ACGT".charAt(random.nextInt(4)));
			sequences.add(new InputSequenceImpl(null, i, "s" + i, s.toString()));
		}
		// the filter cuts the primer off: filtering the cut sequences again would drop them all
		DefaultSequenceFilter filter = new DefaultSequenceFilter.Builder().withAlphabet(new AlphabetImpl("ACGT"))
				.withPrimerA(new PrimerImpl("p", "GGCCA")).withRemovePrimerSites(true).build();
		IUBScore score = new IUBScore('T');
		// The job is given the unfiltered list together with the filter.
		MassAligningJobImpl job = new MassAligningJobImpl("job", sequences, score, "sum", filter, temp.newFile("m.jsf"));
		// The local aligner reads the same sequences through the same filter, and its matrix is
		// the reference for the merged one.
		CommutingAligner local = new CommutingAligner(
				new HoppsListGenerator(filter.getAlphabet(), new ListReader(sequences, filter)), score, 2);
		short[][] expected = local.getSimilaritiesMatrix();

		RootDBHandlerImpl db = new RootDBHandlerImpl();
		db.setDataSource(TestDatabase.dataSource());
		// Slave 7 with power 2 is the only entry the splitter receives from getPowerSlaveInfos,
		// and the Slave thread below works under the same id.
		new JdbcTemplate(TestDatabase.dataSource()).update(
				"INSERT INTO cluster_slave (slaveId,host,power,lastHeartbeat) VALUES (7,'test',2,NOW(3))");
		String run = "splitAndMergeDbTest";
		db.writeAlignmentScoreAndAlphabet(score, filter.getAlphabet(), run, true);
		BlockJobSplitter splitter = new BlockJobSplitter();
		// A minimum block size of 1 lets the 24 accepted sequences break into more than four
		// blocks, as the assertion after it requires.
		splitter.setMinimumBlockSize(1);
		Strategy strategy = splitter.splitJob(job, db.getPowerSlaveInfos());
		assertTrue(strategy.size() > 4);
		MiniJobWriterDbImpl writer = new MiniJobWriterDbImpl();
		writer.setDbHandler(db);
		writer.writeMiniJobs(job, run, strategy);

		// The short collect interval keeps the merger polling quickly while the Slave writes
		// MiniSims one at a time.
		MiniSimMergerDiskImpl merger = new MiniSimMergerDiskImpl(db);
		merger.setTimeOutInterval(60000);
		merger.setMiniSimCollectInterval(20);
		merger.setCorruptThreshold(2);
		merger.setDeleteMode(false);
		Slave slave = new Slave();
		slave.start();
		MassAligner merged;
		try {
			merged = merger.mergeMiniSims(job, run, strategy);
		} finally {
			slave.stop = true;
			slave.join(10000);
		}
		assertNull(slave.failure);
		// the first MiniSim came corrupt, was reset and computed again
		assertEquals(strategy.size() + 1, slave.computed);
		// the MiniSim files went into the run's folder and are gone
		assertEquals(0, new File(SettingsImpl.newDefaults().getString(Key.TEMPFOLDER), run).list().length);
		// and none of them is left open, whatever the delete mode
		for (File fd : new File("/proc/self/fd").listFiles())
			if (Files.isSymbolicLink(fd.toPath()))
				assertFalse(Files.readSymbolicLink(fd.toPath()).toString().contains("MiniSim_"));

		// The merged aligner yields rows from the last down to 0, so the expected matrix is walked
		// backwards before the final null.
		for (int i = expected.length - 1; i >= 0; i--)
			assertArrayEquals("row " + i, expected[i], merged.getNextSimilaritiesMatrixRow());
		assertNull(merged.getNextSimilaritiesMatrixRow());
		List<InputSequence> mergedSequences = merged.getSequences();
		// Sequences 4 and 17 lack the primer and are dropped, leaving 24, which are compared with
		// the local aligner's sequences by string.
		assertEquals(24, mergedSequences.size());
		for (int i = 0; i < 24; i++)
			assertEquals(local.getSequences().get(i).getString(), mergedSequences.get(i).getString());
	}

	@Test
	public void aFailedCleanupInDeleteModeKeepsTheMergedAligner() throws Exception {
		// In this test the merge is replaced by returning the local aligner, so only the cleanup
		// path is exercised.
		List<InputSequence> sequences = Arrays.<InputSequence>asList(new InputSequenceImpl(null, 0, "a", "ACGT"),
				new InputSequenceImpl(null, 1, "b", "ACGA"));
		DefaultSequenceFilter filter = new DefaultSequenceFilter.Builder().withAlphabet(new AlphabetImpl("ACGT")).build();
		final MassAligner local = new CommutingAligner(
				new HoppsListGenerator(filter.getAlphabet(), new ListReader(sequences, filter)), new IUBScore('T'), 2);
		// removeDBGarbage always throws a DataAccessResourceFailureException in this handler.
		RootDBHandlerImpl db = new RootDBHandlerImpl() {
			@Override
			public void removeDBGarbage(String jobId) {
				throw new DataAccessResourceFailureException("cleanup failed");
			}
		};
		db.setDataSource(TestDatabase.dataSource());
		new JdbcTemplate(TestDatabase.dataSource()).update(
				"INSERT INTO cluster_slave (slaveId,host,power,lastHeartbeat) VALUES (7,'test',2,NOW(3))");
		MiniJobWriterDbImpl writer = new MiniJobWriterDbImpl();
		writer.setDbHandler(db);
		SplittingRemoteMassAligner aligner = new SplittingRemoteMassAligner();
		aligner.setDbHandler(db);
		aligner.setJobSplitter(new BlockJobSplitter());
		aligner.setMiniJobWriter(writer);
		aligner.setMiniSimMergerDisk(new MiniSimMergerDiskImpl(db) {
			@Override
			public MassAligner mergeMiniSims(MassAligningJob job, String jobRunId, Strategy strategy) {
				return local;
			}
		});
		aligner.setExecutorService(Executors.newSingleThreadExecutor());
		aligner.setTimeOutInterval(60000);
		aligner.setDeleteMode(true);
		// get on executeJob's result waits for the single worker thread, and it must yield the
		// very aligner the merger returned even though cleanup failed.
		assertSame(local, aligner.executeJob(new MassAligningJobImpl("job", sequences, new IUBScore('T'), "sum", filter,
				temp.newFile("m.jsf")), false).get());
	}

	/** Takes waiting MiniJobs and writes their MiniSims; the first one it writes is cut short. */
	private static class Slave extends Thread {
		/**
		 * stop is written by the test thread while run loops on it; failure and computed are read
		 * back by the test thread.
		 */
		volatile boolean stop = false;
		volatile Throwable failure;
		volatile int computed = 0;

		@Override
		public void run() {
			// The Slave opens its own JDBC connection instead of going through the handler, so it
			// reaches the tables as a separate client.
			String url = "jdbc:mariadb://" + TestDatabase.HOST + ":" + TestDatabase.PORT + "/" + TestDatabase.DATABASE;
			try (Connection con = DriverManager.getConnection(url, TestDatabase.USER, TestDatabase.PASSWORD)) {
				while (!stop) {
					// The query takes one MiniJob in state 0 that is assigned to slave 7 or to no
					// slave, joined to its run for the score and alphabet.
					PreparedStatement find = con.prepareStatement("SELECT j.coordX,j.coordY,j.sequenceA,j.sequenceB,"
							+ "r.alignmentScore,r.alphabet FROM cluster_mini_job j JOIN cluster_job_run r ON r.jobRunId=j.jobRunId"
							+ " WHERE j.state=0 AND (j.slaveId=7 OR j.slaveId IS NULL) LIMIT 1");
					ResultSet rs = find.executeQuery();
					// When nothing is waiting, the Slave sleeps 10 ms and checks stop again, so it
					// also picks up MiniJobs the merger resets later.
					if (!rs.next()) {
						Thread.sleep(10);
						continue;
					}
					int x = rs.getInt(1), y = rs.getInt(2);
					// The MiniJob is claimed for slave 7 before it is computed; matching on the
					// coordinates alone is enough because the test writes a single run.
					PreparedStatement take = con.prepareStatement("UPDATE cluster_mini_job SET state=1,slaveId=7 WHERE coordX=? AND coordY=?");
					take.setInt(1, x);
					take.setInt(2, y);
					take.executeUpdate();
					@SuppressWarnings("unchecked")
					List<InputSequence> a = (List<InputSequence>) SerializationUtil.deserialize(rs.getBytes(3));
					@SuppressWarnings("unchecked")
					List<InputSequence> b = (List<InputSequence>) SerializationUtil.deserialize(rs.getBytes(4));
					GlobalAligner aligner = new GlobalAligner((IUBScore) SerializationUtil.deserialize(rs.getBytes(5)),
							(AlphabetImpl) SerializationUtil.deserialize(rs.getBytes(6)));
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(bytes);
					// Rows are written from the block's last row down. A diagonal block (x == y)
					// compares a with itself and stops left of the diagonal, so row j holds j
					// values, while a rectangular block gives every row b.size() values; for
					// example, a diagonal block of 3 sequences writes rows of 2, 1 and 0 shorts.
					for (int j = a.size() - 1; j >= 0; j--)
						for (int k = 0; k < (x == y ? j : b.size()); k++)
							out.writeShort(aligner.similarity(a.get(j).getString(), (x == y ? a : b).get(k).getString()));
					byte[] values = bytes.toByteArray();
					// Only the first MiniSim loses its last short, 2 bytes, leaving it one value
					// short of its block, and it still counts as computed.
					if (computed++ == 0)
						values = Arrays.copyOf(values, values.length - 2);
					PreparedStatement write = con.prepareStatement(
							"INSERT INTO cluster_mini_sim (jobRunId,coordX,coordY,vals) SELECT jobRunId,?,?,? FROM cluster_job_run");
					write.setInt(1, x);
					write.setInt(2, y);
					write.setBytes(3, values);
					write.executeUpdate();
					// The MiniJob is marked finished only after its MiniSim row exists.
					PreparedStatement done = con.prepareStatement("UPDATE cluster_mini_job SET state=2 WHERE coordX=? AND coordY=?");
					done.setInt(1, x);
					done.setInt(2, y);
					done.executeUpdate();
				}
			} catch (Throwable t) {
				// Any failure, including an interrupted sleep, is kept so the test can assert on
				// it after join.
				failure = t;
			}
		}
	}
}
