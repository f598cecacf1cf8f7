/*
 * Task that also listens to tasks and merges a job's piece results from a directory, following a
 * Strategy, into a MassAligner; failure raises ClusterRootException.
 */
package de.valvaza.cs.agak.jaguc.remote;

import de.valvaza.cs.agak.jaguc.backend.Task;
import de.valvaza.cs.agak.jaguc.backend.TaskListener;
import de.valvaza.cs.agak.jaguc.backend.aligning.MassAligner;

public interface MiniSimMerger extends Task, TaskListener {
	
	public MassAligner mergeMiniSims(MassAligningJob job, String jobFilesDirectory, Strategy strategy) throws ClusterRootException;
	
}
