/*
 * Contract that turns a mass aligning job plus given coordinate points into a Strategy.
 */
package de.valvaza.cs.agak.jaguc.remote;

import java.awt.Point;

public interface JobSplitter {

	public Strategy splitJob(MassAligningJob job, Point[] coordinate);
	
}
