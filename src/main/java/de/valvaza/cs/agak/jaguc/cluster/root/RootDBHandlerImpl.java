package de.valvaza.cs.agak.jaguc.cluster.root;

import de.valvaza.cs.agak.jaguc.backend.persistence.convert.SerializationUtil;
import de.valvaza.cs.agak.jaguc.data.Alphabet;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.aligning.AlignmentScore;
import de.valvaza.cs.agak.jaguc.remote.MiniJob;
import de.valvaza.cs.agak.jaguc.remote.MiniSim;
import de.valvaza.cs.agak.jaguc.remote.MiniSimImpl;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * {@link RootDBHandler} on the cluster-root tables of the JAguc database, which the slaves work
 * on as well:
 * <ul>
 * <li><code>cluster_slave</code>: the slaves (id, host, power, last heartbeat); a slave registers
 * itself and keeps its heartbeat;</li>
 * <li><code>cluster_job_run</code>: one row per run of a job: alignment score and alphabet
 * (serialized), the urgent flag (slaves take MiniJobs of urgent runs first) and the start;</li>
 * <li><code>cluster_mini_job</code>: the MiniJobs of a run (block coordinates, the two serialized
 * sequence lists, the slave it is given to, and its state: {@link #WAITING}, {@link #TAKEN} by its
 * slave, or {@link #DONE});</li>
 * <li><code>cluster_mini_sim</code>: the values a slave computed for a MiniJob (big-endian shorts)
 * and whether the root has collected them.</li>
 * </ul>
 * The database's clock judges heartbeats and ages, so the clocks of root and slaves need not agree.
 */
public class RootDBHandlerImpl extends JdbcDaoSupport implements RootDBHandler {

	/** state of a MiniJob no slave works on */
	public static final int WAITING = 0;
	/** state of a MiniJob its slave works on */
	public static final int TAKEN = 1;
	/** state of a MiniJob whose MiniSim was written */
	public static final int DONE = 2;

	/** at most this many MiniSims are read at once, so that a batch fits into memory */
	private static final int MINISIMS_PER_READ = 32;

	private final Logger logger = Logger.getLogger(getClass());

	/**
	 * Drops the connection if the data source keeps a single one; other data sources are closed by
	 * their owner.
	 */
	@Override
	public void close() throws SQLException {
		DataSource dataSource = getDataSource();
		if (dataSource instanceof SingleConnectionDataSource) {
			logger.info("<close>\tClosing the database connection");
			((SingleConnectionDataSource) dataSource).resetConnection();
		} else {
			logger.info("<close>\tThe data source " + dataSource + " is left to its owner");
		}
	}

	@Override
	public void writeMiniJob(final MiniJob miniJob, final int slaveId) throws DataAccessException {
		getJdbcTemplate().update(
				"INSERT INTO cluster_mini_job (jobRunId,coordX,coordY,sequenceA,sequenceB,slaveId,state) VALUES (?,?,?,?,?,?,?)",
				miniJob.jobId(), miniJob.miniJobCoordinatesX(), miniJob.miniJobCoordinatesY(),
				SerializationUtil.serialize(new ArrayList<InputSequence>(miniJob.sequenceA())),
				SerializationUtil.serialize(new ArrayList<InputSequence>(miniJob.sequenceB())),
				slaveId, WAITING);
	}

	/**
	 * @return the MiniSims of the run that were not collected before (at most
	 *         {@value #MINISIMS_PER_READ}); they count as collected from now on
	 */
	@Override
	public Collection<MiniSim> readMiniSim(final String id) throws DataAccessException {
		List<MiniSim> miniSims = getJdbcTemplate().query(
				"SELECT jobRunId,coordX,coordY,vals FROM cluster_mini_sim WHERE jobRunId=? AND collected=FALSE"
						+ " ORDER BY coordX,coordY LIMIT ?",
				new MiniSimRowMapper(), id, MINISIMS_PER_READ);
		for (MiniSim miniSim : miniSims) {
			getJdbcTemplate().update(
					"UPDATE cluster_mini_sim SET collected=TRUE WHERE jobRunId=? AND coordX=? AND coordY=?",
					id, miniSim.miniJobCoordinatesX(), miniSim.miniJobCoordinatesY());
		}
		return miniSims;
	}

	/**
	 * @throws org.springframework.dao.EmptyResultDataAccessException if there is no such MiniSim
	 */
	@Override
	public MiniSim readSpecificMiniSim(final String jobId, final int from, final int to) throws DataAccessException,
			NullPointerException {
		return getJdbcTemplate().queryForObject(
				"SELECT jobRunId,coordX,coordY,vals FROM cluster_mini_sim WHERE jobRunId=? AND coordX=? AND coordY=?",
				new MiniSimRowMapper(), jobId, from, to);
	}

	/** Removes the run with its MiniJobs and MiniSims (the schema cascades the delete). */
	@Override
	public void removeDBGarbage(final String jobId) throws DataAccessException {
		getJdbcTemplate().update("DELETE FROM cluster_job_run WHERE jobRunId=?", jobId);
		logger.info("<removeDBGarbage>\tRemoved run " + jobId);
	}

	/**
	 * Removes the runs started longer than <code>threshold</code> ago (a duration: its milliseconds
	 * since the epoch), with their MiniJobs and MiniSims.
	 */
	@Override
	public void findAndDeleteDBGarbage(final Time threshold) throws DataAccessException {
		List<String> oldRuns = getJdbcTemplate().queryForList(
				"SELECT jobRunId FROM cluster_job_run WHERE TIMESTAMPDIFF(MICROSECOND,started,NOW(3)) > ?",
				String.class, threshold.getTime() * 1000L);
		logger.info("<findAndDeleteDBGarbage>\t" + oldRuns.size() + " runs started more than " + threshold.getTime()
				+ " ms ago");
		for (String jobRunId : oldRuns) {
			removeDBGarbage(jobRunId);
		}
	}

	/**
	 * Retires the slaves whose last heartbeat is more than <code>amount</code> milliseconds old. The
	 * unfinished MiniJobs of slaves that are gone wait for any slave to take them.
	 */
	@Override
	public void updateSlaves(final int amount) {
		int retired = getJdbcTemplate().update(
				"DELETE FROM cluster_slave WHERE TIMESTAMPDIFF(MICROSECOND,lastHeartbeat,NOW(3)) > ?", amount * 1000L);
		int released = getJdbcTemplate().update(
				"UPDATE cluster_mini_job SET slaveId=NULL,state=? WHERE state<>? AND slaveId IS NOT NULL"
						+ " AND slaveId NOT IN (SELECT slaveId FROM cluster_slave)",
				WAITING, DONE);
		if (retired > 0 || released > 0) {
			logger.warn("<updateSlaves>\t" + retired + " slaves retired, " + released + " of their MiniJobs released");
		}
	}

	/**
	 * Stores what the slaves need of a run besides the MiniJobs.
	 * 
	 * @param urgent whether the slaves shall take the run's MiniJobs before those of other runs
	 */
	@Override
	public void writeAlignmentScoreAndAlphabet(final AlignmentScore alignmentScore, final Alphabet alphabet,
			final String jobId, final boolean urgent) throws DataAccessException {
		getJdbcTemplate().update(
				"INSERT INTO cluster_job_run (jobRunId,alignmentScore,alphabet,urgent,started) VALUES (?,?,?,?,NOW(3))",
				jobId, SerializationUtil.serialize(alignmentScore), SerializationUtil.serialize(alphabet), urgent);
	}

	/** @return the number of slaves (live ones after {@link #updateSlaves(int)}) */
	@Override
	public int getSlaveInfo() throws DataAccessException {
		return getJdbcTemplate().queryForObject("SELECT COUNT(*) FROM cluster_slave", Integer.class);
	}

	/** @return one point (slave id, power) per slave, by ascending id */
	@Override
	public Point[] getPowerSlaveInfos() throws DataAccessException {
		List<Point> slaves = getJdbcTemplate().query("SELECT slaveId,power FROM cluster_slave ORDER BY slaveId",
				new RowMapper<Point>() {
					@Override
					public Point mapRow(final ResultSet rs, final int rowNum) throws SQLException {
						return new Point(rs.getInt("slaveId"), rs.getInt("power"));
					}
				});
		return slaves.toArray(new Point[slaves.size()]);
	}

	/**
	 * Drops the MiniSim and lets any slave compute its MiniJob again.
	 */
	@Override
	public void resetMiniJob(final MiniSim minisim) throws DataAccessException {
		getJdbcTemplate().update("DELETE FROM cluster_mini_sim WHERE jobRunId=? AND coordX=? AND coordY=?",
				minisim.jobId(), minisim.miniJobCoordinatesX(), minisim.miniJobCoordinatesY());
		getJdbcTemplate().update(
				"UPDATE cluster_mini_job SET slaveId=NULL,state=? WHERE jobRunId=? AND coordX=? AND coordY=?",
				WAITING, minisim.jobId(), minisim.miniJobCoordinatesX(), minisim.miniJobCoordinatesY());
	}

	private static final class MiniSimRowMapper implements RowMapper<MiniSim> {
		@Override
		public MiniSim mapRow(final ResultSet rs, final int rowNum) throws SQLException {
			return new MiniSimImpl(rs.getString("jobRunId"), rs.getInt("coordX"), rs.getInt("coordY"),
					new ByteArrayInputStream(rs.getBytes("vals")));
		}
	}
}
