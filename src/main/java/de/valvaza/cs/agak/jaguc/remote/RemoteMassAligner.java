/*
 * Task that runs a mass aligning job and returns a Future of the resulting MassAligner, taking a
 * waitForFinish flag.
 */
package de.valvaza.cs.agak.jaguc.remote;

import de.valvaza.cs.agak.jaguc.backend.Task;
import de.valvaza.cs.agak.jaguc.backend.aligning.MassAligner;

import java.util.concurrent.Future;

public interface RemoteMassAligner extends Task {
	
	public Future<MassAligner> executeJob(MassAligningJob job, boolean waitForFinish);
	
}
