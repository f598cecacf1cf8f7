package de.valvaza.cs.agak.jaguc.data.settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * {@link MutableSettings} kept in a map from {@link Key} to string. Settings files are plain
 * properties files keyed by the {@link Key} names; keys missing in a file keep their defaults.
 */
public class SettingsImpl implements MutableSettings {

	private static final Logger logger = Logger.getLogger(SettingsImpl.class);

	private final Map<Key, String> values = Collections.synchronizedMap(new EnumMap<Key, String>(Key.class));

	private SettingsImpl() {
	}

	/** @return new settings holding every key's default */
	public static MutableSettings newDefaults() {
		SettingsImpl settings = new SettingsImpl();
		for (Key key : Key.values()) {
			settings.values.put(key, key.getDefault());
		}
		return settings;
	}

	/** @return new settings holding the same values as the given ones */
	public static MutableSettings copyOf(Settings original) {
		SettingsImpl settings = new SettingsImpl();
		for (Key key : Key.values()) {
			settings.values.put(key, original.getString(key));
		}
		return settings;
	}

	/**
	 * Reads settings from a properties file keyed by the {@link Key} names. Keys the file does not
	 * name keep their defaults; a key given with an empty value is the empty string (so
	 * <code>DB_PASSWORD=</code> is an empty password, while a missing DB_PASSWORD is asked for).
	 * The file's absolute path is recorded under {@link Key#SETTINGS_FILE}.
	 *
	 * @throws IOException if the file cannot be read or a value does not fit its key
	 */
	public static MutableSettings loadSettingsFromFile(File file) throws IOException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		MutableSettings settings = newDefaults();
		for (String name : properties.stringPropertyNames()) {
			Key key;
			try {
				key = Key.valueOf(name.trim());
			} catch (IllegalArgumentException ex) {
				logger.warn("<loadSettingsFromFile>\tIgnoring unknown key " + name + " in " + file);
				continue;
			}
			try {
				settings.setString(key, properties.getProperty(name).trim());
			} catch (IllegalArgumentException ex) {
				throw new IOException(file + ": " + ex.getMessage(), ex);
			}
		}
		settings.setString(Key.SETTINGS_FILE, file.getAbsolutePath());
		return settings;
	}

	@Override
	public void setString(Key key, String value) {
		if (value != null) {
			switch (key.getType()) {
			case INTEGER:
				try {
					Integer.parseInt(value);
				} catch (NumberFormatException ex) {
					throw new IllegalArgumentException(key + " must be a whole number, not \"" + value + "\"");
				}
				break;
			case BOOLEAN:
				if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
					throw new IllegalArgumentException(key + " must be true or false, not \"" + value + "\"");
				}
				break;
			default:
				break;
			}
		}
		values.put(key, value);
	}

	@Override
	public String getString(Key key) {
		return values.get(key);
	}

	@Override
	public Integer getInteger(Key key) {
		String value = values.get(key);
		return value == null ? null : Integer.valueOf(value.trim());
	}

	@Override
	public Boolean getBoolean(Key key) {
		String value = values.get(key);
		return value == null ? null : Boolean.valueOf(value.trim());
	}

	@Override
	public Settings unmodifiableView() {
		return new Settings() {
			@Override
			public String getString(Key key) {
				return SettingsImpl.this.getString(key);
			}

			@Override
			public Integer getInteger(Key key) {
				return SettingsImpl.this.getInteger(key);
			}

			@Override
			public Boolean getBoolean(Key key) {
				return SettingsImpl.this.getBoolean(key);
			}

			@Override
			public String toString() {
				return SettingsImpl.this.toString();
			}
		};
	}

	/** Lists every key and value, the password masked. */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("{");
		for (Key key : Key.values()) {
			String value = values.get(key);
			if (key == Key.DB_PASSWORD && value != null) {
				value = "****";
			}
			text.append(key.ordinal() == 0 ? "" : ", ").append(key).append('=').append(value);
		}
		return text.append('}').toString();
	}
}
