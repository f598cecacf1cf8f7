package de.valvaza.cs.agak.jaguc.data.settings;

/**
 * The program's settings: one string value (or null) per {@link Key}.
 */
public interface Settings {
	/** @return the value of the key as written, may be null */
	String getString(Key key);

	/**
	 * @return the value of the key as a number, null if it has none
	 * @throws NumberFormatException if the value is not an integer
	 */
	Integer getInteger(Key key);

	/** @return the value of the key as a boolean ("true", any case), null if it has none */
	Boolean getBoolean(Key key);
}
