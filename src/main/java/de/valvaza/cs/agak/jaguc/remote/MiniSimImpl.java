/*
 * Holder implementing MiniSim that rejects a null jobId and stores the coordinates and values
 * stream exactly as given.
 */
package de.valvaza.cs.agak.jaguc.remote;

import java.io.InputStream;

public class MiniSimImpl implements MiniSim {
	
	private String jobId;
	
	private int miniJobCoordinatesX;
	
	private int miniJobCoordinatesY;
	
	/**
	 * The stream is kept by reference and handed out as is. Reading from it consumes it, so a
	 * second reader sees only what is left.
	 */
	private InputStream values;
	
	public MiniSimImpl(final String jobId, final int miniJobCoordinatesX, final int miniJobCoordinatesY,
					   final InputStream values) {
		if (jobId == null) {
			throw new NullPointerException("jobId may not be null.");	
		}
		this.jobId = jobId;
		this.miniJobCoordinatesX = miniJobCoordinatesX;
		this.miniJobCoordinatesY = miniJobCoordinatesY;
		this.values = values;
	}

	@Override
	public String jobId() {
		return jobId;
	}

	@Override
	public int miniJobCoordinatesX() {
		return miniJobCoordinatesX;
	}

	@Override
	public int miniJobCoordinatesY() {
		return miniJobCoordinatesY;
	}

	@Override
	public InputStream values() {
		return values;
	}

	@Override
	public String toString() {
		// Leaves the stream out and prints only the id and coordinates.
		return "MiniSimImpl("
				+ "jobId='" + jobId + '\''
				+ ", miniJobCoordinatesX=" + miniJobCoordinatesX
				+ ", miniJobCoordinatesY=" + miniJobCoordinatesY
				+ ')';
	}

}
