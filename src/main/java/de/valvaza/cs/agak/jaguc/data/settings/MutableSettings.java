package de.valvaza.cs.agak.jaguc.data.settings;

/**
 * {@link Settings} that may be changed.
 */
public interface MutableSettings extends Settings {
	/**
	 * Sets the value of the key.
	 *
	 * @param value the new value, null to unset it
	 * @throws IllegalArgumentException if the value does not fit the key (a number or boolean
	 *                                  key given something else)
	 */
	void setString(Key key, String value);

	/** @return a read-only view of these settings; it follows later changes of them */
	Settings unmodifiableView();
}
