/*
 * Runs a mass-aligning job on the cluster's slave machines as a background task and hands back the
 * merged result through a Future. Each run gets its own run id, under which the alignment score,
 * alphabet and MiniJobs are written to the database. The job is split across the slaves reported
 * by the database handler, and the slaves' MiniSims are merged on disk into a MassAligner. All
 * collaborators come in through the required setters, which must be called before executeJob, and
 * this task's listeners are passed on to the writer, the merger and the returned aligner.
 */
package de.valvaza.cs.agak.jaguc.cluster.root.aligning;

import de.valvaza.cs.agak.jaguc.backend.AbstractTask;
import de.valvaza.cs.agak.jaguc.backend.TaskListener;
import de.valvaza.cs.agak.jaguc.backend.aligning.MassAligner;
import de.valvaza.cs.agak.jaguc.cluster.root.RootDBHandler;
import de.valvaza.cs.agak.jaguc.cluster.root.aligning.merging.MiniSimMergerDiskImpl;
import de.valvaza.cs.agak.jaguc.remote.ClusterRootException;
import de.valvaza.cs.agak.jaguc.remote.JobSplitter;
import de.valvaza.cs.agak.jaguc.remote.MassAligningJob;
import de.valvaza.cs.agak.jaguc.remote.MiniJobWriter;
import de.valvaza.cs.agak.jaguc.remote.MiniSimMerger;
import de.valvaza.cs.agak.jaguc.remote.RemoteMassAligner;
import de.valvaza.cs.agak.jaguc.remote.Strategy;

import java.awt.Point;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.dao.DataAccessException;

/**
 * RemoteMassAligner that splits a job into MiniJobs for the slaves and
 * merges their MiniSims on disk.
 */
public class SplittingRemoteMassAligner extends AbstractTask implements RemoteMassAligner {
	
	private final Logger logger = Logger.getLogger(getClass());
	
	private JobSplitter jobSplitter;	
	
	private MiniJobWriter miniJobWriter;
	
	private MiniSimMerger miniSimMergerDisk;
	
	private RootDBHandler dbHandler;
		
	private ExecutorService executorService;
	
	private int timeOutInterval;
	
	/**
	 * When true, the database entries stored under a run id are removed once that run ends,
	 * whether it succeeded or failed.
	 */
	private boolean deleteMode;
	
	/**
	 * Timeout interval passed to the database handler when updating the slaves.
	 */
	@Required
	public void setTimeOutInterval(int timeOutInterval) {
		this.timeOutInterval = timeOutInterval;
	}
	
	@Required
	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
	}
	
	@Required
	public void setDbHandler(RootDBHandler dbHandler) {
		this.dbHandler = dbHandler;
	}
	
	@Required
	public void setMiniJobWriter(MiniJobWriter miniJobWriter) {
		this.miniJobWriter = miniJobWriter;
	}
	
	@Required
	public void setJobSplitter(JobSplitter jobSplitter) {
		this.jobSplitter = jobSplitter;
	}
	
	@Required
	public void setMiniSimMergerDisk(MiniSimMergerDiskImpl miniSimMergerDisk) {
		this.miniSimMergerDisk = miniSimMergerDisk;
	}
	
	@Required
	public void setDeleteMode(boolean deleteMode) {
		this.deleteMode = deleteMode;
	}

	/**
	 * Returns at once; the work runs on the injected executor, and any exception thrown inside the
	 * Callable reaches the caller through Future.get as an ExecutionException.
	 */
	@Override
	public Future<MassAligner> executeJob(final MassAligningJob job, final boolean urgent) {
		logger.info("<executeJob>\tExecuting Job");
		
		return this.executorService.submit(new Callable<MassAligner>() {
			@Override
			public MassAligner call() throws Exception {
				// Fields are not zero-padded and Calendar.MONTH counts from 0, so January shows as
				// 0. Two runs of the same job within one millisecond get the same id.
				final String jobRunId = createJobRunId(job.jobId());
				
				try {
					logger.info("<executeJob>\tStoring alignment score and alphabet for job " + job.jobId() + " to database");
					// Everything written for this run is keyed by jobRunId, which is also the key
					// used later to remove it.
					dbHandler.writeAlignmentScoreAndAlphabet(job.alignmentScore(), job.alphabet(), jobRunId, urgent);
					
					// Called before the slave count is read, so the count and the infos below are
					// read after this update.
					dbHandler.updateSlaves(timeOutInterval);
					
					int numOfSlaves;
					Point[] slaveInfos;
					try {
						numOfSlaves = dbHandler.getSlaveInfo();
						logger.info("<executeJob>\t" + numOfSlaves + " slaves found to work on job " + job.jobId());
						// These per-slave Points are what the splitter receives to build the
						// strategy.
						slaveInfos = dbHandler.getPowerSlaveInfos();
					} catch (DataAccessException e) {
						logger.error("<executeJob>\tError while obtaining information on slaves", e);
						throw new ClusterRootException("Error while obtaining information on slaves");
					}
					// With no slaves the run stops before any split or MiniJob write, but the
					// finally block still runs.
					if (numOfSlaves == 0) {
						logger.error("<executeJob>\tNo slaves available to work on the job.");
						throw new ClusterRootException("No slaves available to work on the job.");
					}
					
					reportProgress("Starting split of MassAligningJob " + job.jobId() + " with " + job.sequences().size() +
							" uniques (unfiltered!) on " + numOfSlaves + " slaves.", 0, -1);
					
					logger.info("<executeJob>\tCreating split strategy");
					Strategy strategy = jobSplitter.splitJob(job, slaveInfos);

					logger.info("<executeJob>\tWriting MiniJobs to database");
					// Forwarding listeners lets progress reported by the writer reach the same
					// listeners as this task.
					for (TaskListener taskListener: taskListeners)
						miniJobWriter.addTaskListener(taskListener);
					miniJobWriter.writeMiniJobs(job, jobRunId, strategy);
					
					reportProgress("Collecting MiniSims for MassAligningJob " + job.jobId(), 0, -1);

					logger.info("<executeJob>\tMerging MiniSims on disk");
					for (TaskListener taskListener: taskListeners)
						miniSimMergerDisk.addTaskListener(taskListener);
					// The strategy must be the same one used to write the MiniJobs, since the
					// merger gets the same job, run id and strategy.
					MassAligner aligner = miniSimMergerDisk.mergeMiniSims(job, jobRunId, strategy);
					for (TaskListener taskListener: taskListeners)
						aligner.addTaskListener(taskListener);
				
					
					// Passing 1 of 1 marks the run as complete, unlike the earlier calls, which
					// pass 0 and -1.
					reportProgress("MassAligningJob " + job.jobId() + " completed", 1, 1);
					reportSuccess(null);
					return aligner;
				} finally {
					// Errors while removing garbage are only logged, so they never replace the
					// returned aligner or an exception already thrown by the try block.
					if (deleteMode) {
						try {
							logger.info("<executeJob>\tRemoving garbage of job " + job.jobId());
							dbHandler.removeDBGarbage(jobRunId);
						} catch (DataAccessException e) {
							logger.warn("<executeJob>\tRemoving database garbage was not successful.", e);
						}
					}
				}
			}	
		});
	}
	
	/**
	 * Builds jobId followed by "_started_" and the year, month and day joined by '-', then '_' and
	 * the hour, minute, second and millisecond joined by '-'.
	 */
	private String createJobRunId(String jobId) {
		Calendar cal = Calendar.getInstance();
		StringBuilder jobName = new StringBuilder(jobId);
		jobName.append("_started_");
		jobName.append(cal.get(Calendar.YEAR));
		jobName.append('-');
		jobName.append(cal.get(Calendar.MONTH));
		jobName.append('-');
		jobName.append(cal.get(Calendar.DAY_OF_MONTH));
		jobName.append('_');
		jobName.append(cal.get(Calendar.HOUR_OF_DAY));
		jobName.append('-');
		jobName.append(cal.get(Calendar.MINUTE));
		jobName.append('-');
		jobName.append(cal.get(Calendar.SECOND));
		jobName.append('-');
		jobName.append(cal.get(Calendar.MILLISECOND));
		return jobName.toString();
	}
}
