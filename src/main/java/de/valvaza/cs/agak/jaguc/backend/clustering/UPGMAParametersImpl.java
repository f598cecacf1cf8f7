package de.valvaza.cs.agak.jaguc.backend.clustering;

import de.valvaza.cs.agak.jaguc.data.stringize.ToStringMode;

/**
 * The joining threshold of a hierarchical clustering: sequences joined at a similarity of at least
 * the threshold share a cluster.
 */
public class UPGMAParametersImpl implements ClusteringParameters {

	private static final long serialVersionUID = 1L;

	/** In hundredths of a percent, 0..10000. */
	private final short threshold;

	/**
	 * @param threshold in hundredths of a percent, 0..10000
	 */
	public UPGMAParametersImpl(short threshold) {
		if (threshold < 0 || threshold > 10000) {
			throw new IllegalArgumentException("Threshold " + threshold + " is not within 0..10000");
		}
		this.threshold = threshold;
	}

	/** In hundredths of a percent, 0..10000. */
	public short getThreshold() {
		return threshold;
	}

	@Override
	public String getShortView(ToStringMode mode) {
		return String.format(java.util.Locale.ROOT, "%.2f%%", threshold / 100.0);
	}

	@Override
	public String getView(ToStringMode mode) {
		return "Joining threshold " + mode.emph(getShortView(mode));
	}

	@Override
	public String toString() {
		return getView(ToStringMode.ASCII);
	}

	@Override
	public boolean equals(Object o) {
		return this == o || (o != null && getClass() == o.getClass() && threshold == ((UPGMAParametersImpl) o).threshold);
	}

	@Override
	public int hashCode() {
		return threshold;
	}
}
