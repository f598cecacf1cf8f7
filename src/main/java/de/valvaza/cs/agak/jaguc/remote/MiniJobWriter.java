/*
 * Task that also listens to tasks and writes a job's pieces into a directory following a Strategy,
 * failing with ClusterRootException.
 */
package de.valvaza.cs.agak.jaguc.remote;

import de.valvaza.cs.agak.jaguc.backend.Task;
import de.valvaza.cs.agak.jaguc.backend.TaskListener;

public interface MiniJobWriter extends Task, TaskListener {	
	
	public void writeMiniJobs(MassAligningJob job, String jobFilesDirectory, Strategy strategy) throws ClusterRootException;
	
}
