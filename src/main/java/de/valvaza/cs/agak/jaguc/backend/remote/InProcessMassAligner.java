/*
 * Runs a mass-aligning job on the injected executor in this process and returns a future for the
 * resulting aligner. When the submitted task runs, it feeds the job's sequences and filter through
 * a list reader into a hopps-list preprocessor. It then builds a commuting aligner over that
 * preprocessor, using the core count from the current settings. If the job names a target
 * similarity file, the aligner is wrapped in a disk-writing aligner whose header records the
 * sequence count, checksum, filter, aligner kind and preprocessor kind. Listeners registered on
 * this task are copied onto the preprocessor and onto the returned aligner, and the executor must
 * be set before any job is submitted.
 */
package de.valvaza.cs.agak.jaguc.backend.remote;

import de.valvaza.cs.agak.jaguc.backend.AbstractTask;
import de.valvaza.cs.agak.jaguc.backend.TaskListener;
import de.valvaza.cs.agak.jaguc.backend.aligning.CommutingAligner;
import de.valvaza.cs.agak.jaguc.backend.aligning.MassAligner;
import de.valvaza.cs.agak.jaguc.backend.aligning.MassAligners;
import de.valvaza.cs.agak.jaguc.backend.aligning.preprocessing.Preprocessor;
import de.valvaza.cs.agak.jaguc.backend.aligning.preprocessing.Preprocessors;
import de.valvaza.cs.agak.jaguc.backend.aligning.transforming.HoppsListGenerator;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.ListReader;
import de.valvaza.cs.agak.jaguc.backend.settings.SettingsAware;
import de.valvaza.cs.agak.jaguc.backend.simfiles.SimilarityFileHeader;
import de.valvaza.cs.agak.jaguc.backend.simfiles.WritingDiskAligner;
import de.valvaza.cs.agak.jaguc.data.settings.Key;
import de.valvaza.cs.agak.jaguc.data.settings.Settings;
import de.valvaza.cs.agak.jaguc.data.settings.SettingsImpl;
import de.valvaza.cs.agak.jaguc.remote.MassAligningJob;
import de.valvaza.cs.agak.jaguc.remote.RemoteMassAligner;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;

public class InProcessMassAligner extends AbstractTask implements RemoteMassAligner, SettingsAware{
	/**
	 * Starts from the defaults, so a core count is available before any settings change arrives.
	 */
	private Settings settings = SettingsImpl.newDefaults();

	@Override
	public void onSettingsChanged(Settings newSettings, Set<Key> changedSettings) {
		// The submitted task reads this field when it starts running, not when the job is
		// submitted.
		this.settings = newSettings;
	}



	private final Logger logger = Logger.getLogger(getClass());

	private ExecutorService executorService;
	@Required
	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
	}

	@Override
	public Future<MassAligner> executeJob(final MassAligningJob job, boolean urgent) {
		return executorService.submit(new Callable<MassAligner>() {
			@Override
			public MassAligner call() throws Exception {
				// The count includes sequences that the job's filter may later drop.
				reportProgress("Starting alignment computation for " + job.sequences().size() + " uniques (unfiltered!).", 0L, -1L);

				// generate hopps list
				Preprocessor preprocessor = new HoppsListGenerator(job.alphabet(), new ListReader(job.sequences(), job.sequenceFilter()));
				// Attaches the listeners present when the task runs, so the preprocessor reports
				// to the same listeners as this task.
				for (TaskListener listener : taskListeners) {
					preprocessor.addTaskListener(listener);
				}

				// calculate differences
				MassAligner aligner = new CommutingAligner(preprocessor, job.alignmentScore(), settings.getInteger(Key.CPU_CORES));
				// Only when a target file is given is the aligner wrapped for writing; otherwise
				// the bare commuting aligner is returned.
				if (job.targetSimilarityFile() != null) {
					aligner = new WritingDiskAligner(job.targetSimilarityFile(), aligner,
							new SimilarityFileHeader(
									aligner.getSequences().size(),
									job.fnaFileChecksum(),
									job.sequenceFilter(),
									MassAligners.COMMUTING_ALIGNER,
									job.alignmentScore(),
									Preprocessors.HOPPS_LIST_GENERATOR
							));
				}
				// Listeners go onto the outermost aligner, which is the disk-writing wrapper when
				// one was created.
				for (TaskListener taskListener : taskListeners) {
					aligner.addTaskListener(taskListener);
				}
				return aligner;
			}
		});
	}
}
