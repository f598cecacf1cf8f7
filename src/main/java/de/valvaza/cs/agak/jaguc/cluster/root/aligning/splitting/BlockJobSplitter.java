package de.valvaza.cs.agak.jaguc.cluster.root.aligning.splitting;

import de.valvaza.cs.agak.jaguc.backend.sequenceio.SequenceFilter;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.remote.JobSplitter;
import de.valvaza.cs.agak.jaguc.remote.MassAligningJob;
import de.valvaza.cs.agak.jaguc.remote.Strategy;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Splits a job into square blocks ({@link BlockStrategy}) so that there are about
 * <code>blocksPerPower</code> blocks per unit of the slaves' summed power: enough blocks to keep
 * every slave busy and to even out their speeds. The side length is kept between
 * <code>minimumBlockSize</code> (no tiny MiniJobs) and <code>maximumBlockSize</code> (a MiniSim of
 * b x b values takes 2 b&sup2; bytes in one database packet).
 * <br>
 * The strategy's sequences are the job's sequences that pass its filter, as they are in the job:
 * a similarity file is read back by filtering the sequences it is given again, and only the
 * unfiltered sequences give the same result a second time.
 */
public class BlockJobSplitter implements JobSplitter {

	private final Logger logger = Logger.getLogger(getClass());

	private int blocksPerPower = 4;

	private int minimumBlockSize = 10;

	private int maximumBlockSize = 2000;

	/**
	 * @param blocksPerPower how many blocks to make per unit of slave power (default 4)
	 */
	public void setBlocksPerPower(final int blocksPerPower) {
		if (blocksPerPower < 1) {
			throw new IllegalArgumentException("blocksPerPower must be at least 1");
		}
		this.blocksPerPower = blocksPerPower;
	}

	/**
	 * @param minimumBlockSize the smallest side length of a block (default 10)
	 */
	public void setMinimumBlockSize(final int minimumBlockSize) {
		if (minimumBlockSize < 1) {
			throw new IllegalArgumentException("minimumBlockSize must be at least 1");
		}
		this.minimumBlockSize = minimumBlockSize;
	}

	/**
	 * @param maximumBlockSize the largest side length of a block (default 2000)
	 */
	public void setMaximumBlockSize(final int maximumBlockSize) {
		if (maximumBlockSize < 1) {
			throw new IllegalArgumentException("maximumBlockSize must be at least 1");
		}
		this.maximumBlockSize = maximumBlockSize;
	}

	/**
	 * @param slaveInfos one point (slave id, power) per slave; a power below 1 counts as 1
	 */
	@Override
	public Strategy splitJob(final MassAligningJob job, final Point[] slaveInfos) {
		SequenceFilter filter = job.sequenceFilter();
		List<InputSequence> accepted = new ArrayList<InputSequence>();
		for (InputSequence sequence : job.sequences()) {
			if (filter.applyTo(sequence) != null) {
				accepted.add(sequence);
			}
		}

		long power = 0;
		for (Point slave : slaveInfos) {
			power += Math.max(1, slave.y);
		}
		power = Math.max(1, power);

		// square blocks of side b give about (n/b)^2 / 2 blocks
		int blockSize = (int) Math.ceil(accepted.size() / Math.sqrt(2.0 * blocksPerPower * power));
		blockSize = Math.min(maximumBlockSize, Math.max(minimumBlockSize, blockSize));

		BlockStrategy strategy = new BlockStrategy(accepted, blockSize);
		logger.info("<splitJob>\tJob " + job.jobId() + ": " + accepted.size() + " of " + job.sequences().size()
				+ " sequences pass the filter; " + strategy + " for " + slaveInfos.length + " slaves of power " + power);
		return strategy;
	}
}
