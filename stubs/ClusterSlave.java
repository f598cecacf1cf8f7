/*
 * STAND-IN for the real cluster slave program, which runs on the other machines of a JAguc
 * cluster and is not part of this project. It does what the cluster root expects of a slave, on
 * the same database tables as de.valvaza.cs.agak.jaguc.cluster.root.RootDBHandlerImpl:
 *
 *  - registers itself in cluster_slave (host, power) and keeps its heartbeat (every 2 s); if the
 *    root retired it meanwhile, it registers again;
 *  - takes the waiting MiniJobs given to it (or to no slave), those of urgent runs first, marks
 *    them taken, computes their MiniSims for real with the project's GlobalAligner (the values
 *    the local CommutingAligner computes) and writes them to cluster_mini_sim;
 *  - on exit (Ctrl-C) removes itself and hands its unfinished MiniJobs back.
 *
 * MiniSim layout: big-endian shorts, rows from the block's last row to its first; a row of a
 * rectangular block holds the row sequence (sequenceA) against every sequence of sequenceB, a
 * row j of a diagonal block (x == y) against sequenceA[0..j).
 *
 * Run from the project folder after `mvn compile`:
 *   mvn -q dependency:build-classpath -Dmdep.outputFile=cp.txt
 *   java -cp target/classes:$(cat cp.txt) stubs/ClusterSlave.java [settings file] [-p power]
 * The settings file is a JAguc settings file (DB_DRIVER, DB_HOSTNAME, DB_PORT, DB_DATABASE,
 * DB_USERNAME, DB_PASSWORD; CPU_CORES is the default power = number of threads).
 */

import de.valvaza.cs.agak.jaguc.backend.aligning.GlobalAligner;
import de.valvaza.cs.agak.jaguc.backend.persistence.convert.SerializationUtil;
import de.valvaza.cs.agak.jaguc.backend.simfiles.Converter;
import de.valvaza.cs.agak.jaguc.data.Alphabet;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.aligning.AlignmentScore;
import de.valvaza.cs.agak.jaguc.data.settings.JdbcDriver;
import de.valvaza.cs.agak.jaguc.data.settings.Key;
import de.valvaza.cs.agak.jaguc.data.settings.Settings;
import de.valvaza.cs.agak.jaguc.data.settings.SettingsImpl;
import de.valvaza.cs.agak.jaguc.remote.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

public class ClusterSlave {

	private static final long HEARTBEAT_MILLIS = 2000;
	private static final long POLL_MILLIS = 1000;
	private static final String SCHEMA = "de/valvaza/cs/agak/jaguc/backend/persistence/schema.sql";

	private final String url;
	private final String user;
	private final String password;
	private final int power;
	private final String host;
	private final ExecutorService threads;

	/** the id the slave is registered under; changes when it has to register again */
	private volatile int slaveId;

	public static void main(String[] args) throws Exception {
		String settingsFile = null;
		Integer power = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-p") && i + 1 < args.length) {
				power = Integer.valueOf(args[++i]);
			} else if (args[i].startsWith("-")) {
				System.err.println("Usage: java -cp <classpath> stubs/ClusterSlave.java [settings file] [-p power]");
				System.exit(2);
			} else {
				settingsFile = args[i];
			}
		}
		Settings settings = settingsFile == null ? SettingsImpl.newDefaults()
				: SettingsImpl.loadSettingsFromFile(new File(settingsFile));
		new ClusterSlave(settings, power == null ? settings.getInteger(Key.CPU_CORES) : power).run();
	}

	ClusterSlave(Settings settings, int power) throws IOException {
		JdbcDriver driver = JdbcDriver.forName(settings.getString(Key.DB_DRIVER));
		this.url = "jdbc:" + driver.getInternalName() + "://" + settings.getString(Key.DB_HOSTNAME) + ":"
				+ settings.getString(Key.DB_PORT) + "/" + settings.getString(Key.DB_DATABASE);
		this.user = settings.getString(Key.DB_USERNAME);
		String pw = settings.getString(Key.DB_PASSWORD);
		if (pw == null && System.console() != null) {
			pw = new String(System.console().readPassword("Password of %s at %s: ", user, url));
		}
		this.password = pw == null ? "" : pw;
		this.power = Math.max(1, power);
		this.host = NetworkUtils.getIpAddress() + " (pid " + ManagementFactory.getRuntimeMXBean().getPid() + ")";
		this.threads = Executors.newFixedThreadPool(this.power, r -> {
			Thread t = new Thread(r, "slave-aligner");
			t.setDaemon(true);
			return t;
		});
	}

	private Connection connect() throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}

	private static void log(String message) {
		System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [slave] " + message);
	}

	void run() throws Exception {
		Connection con = connect();
		new ResourceDatabasePopulator() {{ addScript(new ClassPathResource(SCHEMA)); }}.populate(con);
		slaveId = register(con);
		log("Registered as slave " + slaveId + " (" + host + ", power " + power + ") at " + url);

		Thread heartbeat = new Thread(this::beat, "slave-heartbeat");
		heartbeat.setDaemon(true);
		heartbeat.start();
		Runtime.getRuntime().addShutdownHook(new Thread(this::leave));

		while (true) {
			try {
				if (con.isClosed() || !con.isValid(5)) {
					con = connect();
				}
				if (!workOnNextMiniJob(con)) {
					Thread.sleep(POLL_MILLIS);
				}
			} catch (SQLException e) {
				log("Database error: " + e.getMessage());
				Thread.sleep(POLL_MILLIS);
			}
		}
	}

	private int register(Connection con) throws SQLException {
		try (PreparedStatement st = con.prepareStatement(
				"INSERT INTO cluster_slave (host,power,lastHeartbeat) VALUES (?,?,NOW(3))", Statement.RETURN_GENERATED_KEYS)) {
			st.setString(1, host);
			st.setInt(2, power);
			st.executeUpdate();
			try (ResultSet keys = st.getGeneratedKeys()) {
				keys.next();
				return keys.getInt(1);
			}
		}
	}

	/** Keeps the heartbeat on its own connection, so that it goes on while MiniJobs are computed. */
	private void beat() {
		Connection con = null;
		while (true) {
			try {
				if (con == null || !con.isValid(5)) {
					con = connect();
				}
				try (PreparedStatement st = con.prepareStatement(
						"UPDATE cluster_slave SET lastHeartbeat=NOW(3) WHERE slaveId=?")) {
					st.setInt(1, slaveId);
					if (st.executeUpdate() == 0) {
						slaveId = register(con);
						log("The root had retired this slave; registered again as slave " + slaveId);
					}
				}
			} catch (SQLException e) {
				log("Heartbeat failed: " + e.getMessage());
				con = null;
			}
			try {
				Thread.sleep(HEARTBEAT_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Removes the slave and hands its unfinished MiniJobs back. */
	private void leave() {
		try (Connection con = connect();
				PreparedStatement release = con.prepareStatement(
						"UPDATE cluster_mini_job SET slaveId=NULL,state=0 WHERE slaveId=? AND state<>2");
				PreparedStatement remove = con.prepareStatement("DELETE FROM cluster_slave WHERE slaveId=?")) {
			release.setInt(1, slaveId);
			int released = release.executeUpdate();
			remove.setInt(1, slaveId);
			remove.executeUpdate();
			log("Slave " + slaveId + " left; " + released + " unfinished MiniJobs handed back");
		} catch (SQLException e) {
			log("Could not unregister: " + e.getMessage());
		}
	}

	/**
	 * Takes one waiting MiniJob, computes its MiniSim and writes it.
	 *
	 * @return false if there was no MiniJob to take
	 */
	private boolean workOnNextMiniJob(Connection con) throws SQLException {
		int id = slaveId;
		String jobRunId = null;
		int x = 0, y = 0;
		try (PreparedStatement find = con.prepareStatement(
				"SELECT j.jobRunId,j.coordX,j.coordY FROM cluster_mini_job j JOIN cluster_job_run r ON r.jobRunId=j.jobRunId"
						+ " WHERE j.state=0 AND (j.slaveId=? OR j.slaveId IS NULL)"
						+ " ORDER BY r.urgent DESC, j.slaveId IS NULL, r.started, j.coordX, j.coordY LIMIT 5");
				PreparedStatement take = con.prepareStatement(
						"UPDATE cluster_mini_job SET state=1,slaveId=? WHERE jobRunId=? AND coordX=? AND coordY=?"
								+ " AND state=0 AND (slaveId=? OR slaveId IS NULL)")) {
			find.setInt(1, id);
			try (ResultSet rs = find.executeQuery()) {
				// another slave may take a MiniJob between finding and taking it
				while (jobRunId == null && rs.next()) {
					take.setInt(1, id);
					take.setString(2, rs.getString(1));
					take.setInt(3, rs.getInt(2));
					take.setInt(4, rs.getInt(3));
					take.setInt(5, id);
					if (take.executeUpdate() == 1) {
						jobRunId = rs.getString(1);
						x = rs.getInt(2);
						y = rs.getInt(3);
					}
				}
			}
		}
		if (jobRunId == null) {
			return false;
		}

		byte[] values;
		try (PreparedStatement load = con.prepareStatement(
				"SELECT j.sequenceA,j.sequenceB,r.alignmentScore,r.alphabet FROM cluster_mini_job j"
						+ " JOIN cluster_job_run r ON r.jobRunId=j.jobRunId WHERE j.jobRunId=? AND j.coordX=? AND j.coordY=?")) {
			load.setString(1, jobRunId);
			load.setInt(2, x);
			load.setInt(3, y);
			try (ResultSet rs = load.executeQuery()) {
				if (!rs.next()) {
					log("MiniJob (" + x + "," + y + ") of " + jobRunId + " is gone");
					return true;
				}
				long start = System.currentTimeMillis();
				try {
					values = compute(x == y, deserializeList(rs.getBytes(1)), deserializeList(rs.getBytes(2)),
							(AlignmentScore) SerializationUtil.deserialize(rs.getBytes(3)),
							(Alphabet) SerializationUtil.deserialize(rs.getBytes(4)));
					log("Computed MiniSim (" + x + "," + y + ") of " + jobRunId + ": " + values.length / 2 + " values in "
							+ (System.currentTimeMillis() - start) + " ms");
				} catch (RuntimeException e) {
					// an empty MiniSim is corrupt: the root resets the MiniJob, and gives up after a few tries
					log("Could not compute MiniJob (" + x + "," + y + ") of " + jobRunId + ": " + e);
					values = new byte[0];
				}
			}
		}

		try (PreparedStatement write = con.prepareStatement(
				"INSERT INTO cluster_mini_sim (jobRunId,coordX,coordY,vals,collected) VALUES (?,?,?,?,FALSE)"
						+ " ON DUPLICATE KEY UPDATE vals=VALUES(vals),collected=FALSE");
				PreparedStatement done = con.prepareStatement(
						"UPDATE cluster_mini_job SET state=2 WHERE jobRunId=? AND coordX=? AND coordY=?")) {
			write.setString(1, jobRunId);
			write.setInt(2, x);
			write.setInt(3, y);
			write.setBytes(4, values);
			write.executeUpdate();
			done.setString(1, jobRunId);
			done.setInt(2, x);
			done.setInt(3, y);
			done.executeUpdate();
		} catch (SQLIntegrityConstraintViolationException e) {
			log("The run " + jobRunId + " was removed meanwhile; MiniSim (" + x + "," + y + ") dropped");
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private static List<InputSequence> deserializeList(byte[] bytes) {
		return (List<InputSequence>) SerializationUtil.deserialize(bytes);
	}

	/** The MiniSim of a block, rows from the last to the first, each row computed by a thread. */
	private byte[] compute(boolean diagonal, List<InputSequence> a, List<InputSequence> b, AlignmentScore score,
			Alphabet alphabet) {
		GlobalAligner aligner = new GlobalAligner(score, alphabet);
		List<byte[]> rows = new ArrayList<>();
		for (InputSequence s : a) {
			rows.add(aligner.encode(s.getString()));
		}
		List<byte[]> columns = new ArrayList<>();
		for (InputSequence s : diagonal ? a : b) {
			columns.add(aligner.encode(s.getString()));
		}

		List<Future<short[]>> results = new ArrayList<>();
		for (int j = rows.size() - 1; j >= 0; j--) {
			final byte[] row = rows.get(j);
			final int length = diagonal ? j : columns.size();
			results.add(threads.submit(() -> {
				short[] sims = new short[length];
				for (int k = 0; k < length; k++) {
					sims[k] = aligner.similarity(row, columns.get(k));
				}
				return sims;
			}));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			for (Future<short[]> result : results) {
				bytes.write(Converter.shortsToBytes(result.get()));
			}
		} catch (Exception e) {
			throw new IllegalStateException("Aligning failed", e);
		}
		return bytes.toByteArray();
	}
}
