/*
 * Exercises RootDBHandlerImpl against the test database. setUp empties the database before each
 * test and then gives it to the handler, while a separate JdbcTemplate on the same data source
 * seeds rows and counts them. The run helper creates a job run, one MiniJob at coordinates (0,0)
 * and a matching MiniSim row, so a test starts with one row per run in each of the three run
 * tables. The last two tests drive the cluster root's Main through reflection with redirected
 * standard input and output, checking what it prints and which rows survive.
 */
package de.valvaza.cs.agak.jaguc.cluster.root;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.valvaza.cs.agak.jaguc.TestDatabase;
import de.valvaza.cs.agak.jaguc.data.AlphabetImpl;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.InputSequenceImpl;
import de.valvaza.cs.agak.jaguc.data.aligning.IUBScore;
import de.valvaza.cs.agak.jaguc.remote.ClusterRootException;
import de.valvaza.cs.agak.jaguc.remote.MiniJobImpl;
import de.valvaza.cs.agak.jaguc.remote.MiniSim;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Time;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jdbc.core.JdbcTemplate;

public class RootDBHandlerImplTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * The handler receives its data source in setUp only after the tables are cleared, so every
	 * test sees empty tables.
	 */
	private final RootDBHandlerImpl db = new RootDBHandlerImpl();
	private final JdbcTemplate jdbc = new JdbcTemplate(TestDatabase.dataSource());

	@Before
	public void setUp() {
		TestDatabase.clear();
		db.setDataSource(TestDatabase.dataSource());
	}

	/**
	 * The single sequence "ACGT" is used as both sides of every MiniJob written here.
	 */
	private final List<InputSequence> a = Arrays.<InputSequence>asList(new InputSequenceImpl(null, 0, "a", "ACGT"));

	/** A run with one MiniJob for the slave and its MiniSim. */
	private void run(String runId, int slaveId) throws Exception {
		// The run row is written first; the MiniJob and MiniSim rows that follow carry the same
		// jobRunId, which count and the garbage tests filter on.
		db.writeAlignmentScoreAndAlphabet(new IUBScore('T'), new AlphabetImpl("ACGT"), runId, false);
		db.writeMiniJob(new MiniJobImpl(runId, 0, 0, a, a, null, null), slaveId);
		// The MiniSim row is inserted directly with an empty value blob, so it exists without any
		// slave computing it.
		jdbc.update("INSERT INTO cluster_mini_sim (jobRunId,coordX,coordY,vals) VALUES (?,0,0,?)", runId, new byte[0]);
	}

	private int count(String table, String runId) {
		// The table name is concatenated into the SQL, so callers pass only the test's own table
		// names; only the run id is bound.
		return jdbc.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE jobRunId=?", Integer.class, runId);
	}

	@Test
	public void garbageOfRunsOlderThanTheAgeIsRemoved() throws Exception {
		run("old", 1);
		run("new", 1);
		// Backdating only "old" by two hours puts it past the one-hour age below, while "new",
		// started just now, stays within it.
		jdbc.update("UPDATE cluster_job_run SET started=NOW(3) - INTERVAL 2 HOUR WHERE jobRunId='old'");

		// Time takes milliseconds, so 3600 * 1000 is one hour, and the loop checks that each run
		// table loses the old run's row and keeps the new one's.
		db.findAndDeleteDBGarbage(new Time(3600 * 1000L));
		for (String table : new String[] { "cluster_job_run", "cluster_mini_job", "cluster_mini_sim" }) {
			assertEquals(table, 0, count(table, "old"));
			assertEquals(table, 1, count(table, "new"));
		}
		// an age below zero names a moment to come: every run is older
		db.findAndDeleteDBGarbage(new Time(-60 * 1000L));
		assertEquals(0, count("cluster_job_run", "new"));
		assertEquals(0, count("cluster_mini_sim", "new"));
	}

	@Test
	public void silentSlavesAreRetiredAndTheirUnfinishedMiniJobsReleased() throws Exception {
		jdbc.update("INSERT INTO cluster_slave (slaveId,host,power,lastHeartbeat) VALUES (1,'live',3,NOW(3)),"
				+ " (2,'silent',5,NOW(3) - INTERVAL 90 SECOND)");
		run("r", 2);
		db.writeMiniJob(new MiniJobImpl("r", 4, 0, a, a, null, null), 2);
		db.writeMiniJob(new MiniJobImpl("r", 4, 4, a, a, null, null), 1);
		jdbc.update("UPDATE cluster_mini_job SET state=? WHERE coordX=0", RootDBHandlerImpl.DONE);
		jdbc.update("UPDATE cluster_mini_job SET state=? WHERE coordX=4", RootDBHandlerImpl.TAKEN);

		// With a limit of 60000 ms, slave 2's heartbeat, 90 seconds old, is too old, while slave
		// 1's is current.
		db.updateSlaves(60000);
		// Only slave 1 remains, and its Point pairs id 1 with power 3.
		assertEquals(1, db.getSlaveInfo());
		assertArrayEquals(new Point[] { new Point(1, 3) }, db.getPowerSlaveInfos());
		// the silent slave's taken MiniJob waits for any slave; its finished one and the live
		// slave's stay as they are
		assertEquals(Arrays.asList(RootDBHandlerImpl.DONE, RootDBHandlerImpl.WAITING, RootDBHandlerImpl.TAKEN),
				jdbc.queryForList("SELECT state FROM cluster_mini_job ORDER BY coordX,coordY", Integer.class));
		// The released MiniJob loses its slave id, while the finished one keeps slave 2 and the
		// live one keeps slave 1.
		assertEquals(Arrays.asList(2, null, 1),
				jdbc.queryForList("SELECT slaveId FROM cluster_mini_job ORDER BY coordX,coordY", Integer.class));
	}

	@Test
	public void aMiniSimIsReadOnceUntilItsMiniJobIsReset() throws Exception {
		run("r", 1);
		// Marking the MiniJob done makes its MiniSim readable; the second read comes back empty,
		// so each MiniSim is handed out once.
		jdbc.update("UPDATE cluster_mini_job SET state=?", RootDBHandlerImpl.DONE);
		Collection<MiniSim> first = db.readMiniSim("r");
		assertEquals(1, first.size());
		assertTrue(db.readMiniSim("r").isEmpty());

		// Resetting deletes the MiniSim row and sets the MiniJob back to waiting; a new row for
		// the same coordinates is then read back with its bytes unchanged.
		db.resetMiniJob(first.iterator().next());
		assertEquals(0, count("cluster_mini_sim", "r"));
		assertEquals(Arrays.asList(RootDBHandlerImpl.WAITING),
				jdbc.queryForList("SELECT state FROM cluster_mini_job", Integer.class));
		jdbc.update("INSERT INTO cluster_mini_sim (jobRunId,coordX,coordY,vals) VALUES ('r',0,0,?)", new byte[] { 0, 7 });
		assertArrayEquals(new byte[] { 0, 7 }, IOUtils.toByteArray(db.readMiniSim("r").iterator().next().values()));
	}

	/** Runs the cluster root's method on the typed input and returns what it printed. */
	private String root(String input, String method, Object... args) throws Exception {
		// The streams are saved here and restored in finally, so a failing call cannot leave the
		// later tests reading or printing through the redirected ones.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		System.setOut(new PrintStream(printed, true));
		try {
			Main main = new Main();
			main.setDbHandler(db);
			Class<?>[] types = new Class<?>[args.length];
			for (int i = 0; i < args.length; i++)
				types[i] = args[i] instanceof Boolean ? boolean.class : args[i].getClass();
			Method m = Main.class.getDeclaredMethod(method, types);
			m.setAccessible(true);
			m.invoke(main, args);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return printed.toString();
	}

	/**
	 * The timeout makes the test fail instead of hang if the mode keeps waiting after its input
	 * runs out.
	 */
	@Test(timeout = 10000)
	public void theInteractiveModeRemovesGarbageAndEndsWithItsInput() throws Exception {
		run("r", 1);
		// one reader takes all the lines, and the end of the input ends the mode
		assertTrue(root("4\n2999-01-01\n00-00-00\ny\n", "runInteractiveMode").endsWith("Goodbye!\n"));
		assertEquals(0, count("cluster_job_run", "r"));
	}

	@Test
	public void wrongAnswersToTheClusterRootGetTheirHints() throws Exception {
		run("r", 1);
		// An unpadded date draws the format hint; an empty answer to the confirmation draws the
		// y/n hint and removes nothing, as the count after it shows.
		assertTrue(root("", "removeGarbage", "2000-1-1", "0").contains("Date: YYYY-MM-DD\tTime: HH-MM-SS"));
		assertTrue(root("\n", "removeGarbage", "2000-01-01", "00-00-00").contains("You did not enter 'y' or 'n'"));
		assertEquals(1, count("cluster_job_run", "r"));
		assertTrue(root("", "execFolderOfJobs", "/no/such/folder", false).contains("/no/such/folder does not exist"));
		// a folder named without a closing separator holds the job files and the log
		File folder = temp.newFolder();
		// A one-byte file cannot be read as a job, so its line in the log names the
		// ClusterRootException.
		Files.write(new File(folder, "x.jjf").toPath(), new byte[] { 1 });
		root("", "execFolderOfJobs", folder.getPath(), false);
		assertTrue(new String(Files.readAllBytes(new File(folder, "JAgucFolderRun.log").toPath()))
				.startsWith("x.jjf --> " + ClusterRootException.class.getName() + ": The job file holds no"));
	}
}
