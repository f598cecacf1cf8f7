/*
 * Contract for one piece's result: job id, X and Y coordinates, and a stream of values.
 */
package de.valvaza.cs.agak.jaguc.remote;

import java.io.InputStream;

public interface MiniSim {
	String jobId();
	int miniJobCoordinatesX();
	int miniJobCoordinatesY();
	InputStream values();
}
