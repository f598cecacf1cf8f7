package de.valvaza.cs.agak.jaguc.cluster.root.aligning.writing;

import de.valvaza.cs.agak.jaguc.backend.AbstractTask;
import de.valvaza.cs.agak.jaguc.cluster.root.RootDBHandler;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.remote.BlockInfo;
import de.valvaza.cs.agak.jaguc.remote.ClusterRootException;
import de.valvaza.cs.agak.jaguc.remote.MassAligningJob;
import de.valvaza.cs.agak.jaguc.remote.MiniJobImpl;
import de.valvaza.cs.agak.jaguc.remote.MiniJobWriter;
import de.valvaza.cs.agak.jaguc.remote.Strategy;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.dao.DataAccessException;

/**
 * Writes one MiniJob per block of the strategy into the database and gives each to a slave. The
 * MiniJob of block (x, y) with height v and width h carries the sequences x .. x+v-1 and
 * y .. y+h-1 as the slaves align them, i.e. after the job's filter. The blocks are shared out in
 * proportion to the slaves' power: each block goes to the slave that is done first with it, counting
 * the pairs already given to every slave.
 */
public class MiniJobWriterDbImpl extends AbstractTask implements MiniJobWriter {

	private final Logger logger = Logger.getLogger(getClass());

	private RootDBHandler dbHandler;

	@Required
	public void setDbHandler(final RootDBHandler dbHandler) {
		this.dbHandler = dbHandler;
	}

	/**
	 * @param jobFilesDirectory the id of the run the MiniJobs belong to
	 */
	@Override
	public void writeMiniJobs(final MassAligningJob job, final String jobFilesDirectory, final Strategy strategy)
			throws ClusterRootException {
		List<InputSequence> aligned = new ArrayList<InputSequence>(strategy.getSequences().size());
		for (InputSequence sequence : strategy.getSequences()) {
			InputSequence filtered = job.sequenceFilter().applyTo(sequence);
			if (filtered == null) {
				throw new ClusterRootException("Sequence " + sequence.getSeqId() + " of the split does not pass the filter of job "
						+ job.jobId());
			}
			aligned.add(filtered);
		}

		Point[] slaves;
		try {
			slaves = dbHandler.getPowerSlaveInfos();
		} catch (DataAccessException e) {
			logger.error("<writeMiniJobs>\tError while obtaining information on slaves", e);
			throw new ClusterRootException("Error while obtaining information on slaves", e);
		}
		if (slaves.length == 0) {
			throw new ClusterRootException("No slaves available to work on the job.");
		}
		// pairs given to each slave so far
		long[] load = new long[slaves.length];

		int written = 0;
		while (strategy.hasNextBlockInfo()) {
			BlockInfo block = strategy.nextBlockInfo();
			int x = block.getCoordX();
			int y = block.getCoordY();
			int v = block.getVerticalLength();
			int h = block.getHorizontalLength();
			long pairs = block.isTriangular() ? (long) v * (v - 1) / 2 : (long) v * h;
			pairs = Math.max(1, pairs);

			int slave = 0;
			for (int i = 1; i < slaves.length; i++) {
				if ((double) (load[i] + pairs) / Math.max(1, slaves[i].y) < (double) (load[slave] + pairs)
						/ Math.max(1, slaves[slave].y)) {
					slave = i;
				}
			}
			load[slave] += pairs;

			try {
				dbHandler.writeMiniJob(new MiniJobImpl(jobFilesDirectory, x, y, aligned.subList(x, x + v),
						aligned.subList(y, y + h), job.alignmentScore(), job.alphabet()), slaves[slave].x);
			} catch (DataAccessException e) {
				logger.error("<writeMiniJobs>\tMiniJob (" + x + "," + y + ") could not be written", e);
				throw new ClusterRootException("MiniJob (" + x + "," + y + ") of job " + job.jobId()
						+ " could not be written to the database.", e);
			}
			reportProgress("Writing MiniJobs of MassAligningJob " + job.jobId(), ++written, strategy.size());
		}
		logger.info("<writeMiniJobs>\t" + written + " MiniJobs written for run " + jobFilesDirectory);
	}
}
