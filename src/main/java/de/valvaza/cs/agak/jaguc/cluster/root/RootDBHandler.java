/*
 * Database operations the cluster root depends on, declared as an interface with its
 * implementation supplied by the Spring context. Main uses findAndDeleteDBGarbage to purge data
 * from old jobs.
 */
package de.valvaza.cs.agak.jaguc.cluster.root;

import de.valvaza.cs.agak.jaguc.data.Alphabet;
import de.valvaza.cs.agak.jaguc.data.aligning.AlignmentScore;
import de.valvaza.cs.agak.jaguc.remote.MiniJob;
import de.valvaza.cs.agak.jaguc.remote.MiniSim;

import java.awt.Point;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Collection;

import org.springframework.dao.DataAccessException;

public interface RootDBHandler {
  public void close() throws SQLException;

  public void writeMiniJob(MiniJob miniJob, int slaveId)
      throws DataAccessException;

  public Collection<MiniSim> readMiniSim(String id) throws DataAccessException;

  /**
   * Declares NullPointerException alongside DataAccessException, so callers may see it when no
   * matching record exists.
   */
  public MiniSim readSpecificMiniSim(String jobId, int from, int to)
      throws DataAccessException, NullPointerException;

  public void removeDBGarbage(String jobId) throws DataAccessException;

  /**
   * Main passes the time elapsed since the user's chosen threshold, as milliseconds wrapped in
   * java.sql.Time, not the threshold moment itself.
   */
  public void findAndDeleteDBGarbage(Time threshold) throws DataAccessException;

  public void updateSlaves(int amount);

  public void writeAlignmentScoreAndAlphabet(AlignmentScore alignmentScore,
      Alphabet alphabet, String jobId, boolean urgent)
      throws DataAccessException;
  
  public int getSlaveInfo() throws DataAccessException;
  
  public Point[] getPowerSlaveInfos() throws DataAccessException;

  public void resetMiniJob(MiniSim minisim) throws DataAccessException;
}
