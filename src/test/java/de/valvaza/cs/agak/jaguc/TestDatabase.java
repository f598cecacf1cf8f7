package de.valvaza.cs.agak.jaguc;

import de.valvaza.cs.agak.jaguc.backend.persistence.DatabaseStatusListener;
import de.valvaza.cs.agak.jaguc.backend.persistence.PopulatingSingleConnectionDataSource;
import de.valvaza.cs.agak.jaguc.data.settings.Key;
import de.valvaza.cs.agak.jaguc.data.settings.MutableSettings;
import de.valvaza.cs.agak.jaguc.data.settings.SettingsImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * The test database: jaguc_test on the local MariaDB (127.0.0.1:3306, root, empty password).
 * {@link #dataSource()} gives one shared data source, configured through the settings like the
 * program's own and populated with the program's schema script. Tests must not reconfigure it.
 */
public final class TestDatabase {

	public static final String HOST = "127.0.0.1";
	public static final String PORT = "3306";
	public static final String DATABASE = "jaguc_test";
	public static final String USER = "root";
	public static final String PASSWORD = "";
	/** the schema script, as the program's context names it */
	public static final String SCHEMA = "de/valvaza/cs/agak/jaguc/backend/persistence/schema.sql";

	private static PopulatingSingleConnectionDataSource dataSource;

	private TestDatabase() {
	}

	/** @return settings that point to the test database */
	public static MutableSettings settings() {
		MutableSettings settings = SettingsImpl.newDefaults();
		settings.setString(Key.DB_DRIVER, "MARIADB");
		settings.setString(Key.DB_HOSTNAME, HOST);
		settings.setString(Key.DB_PORT, PORT);
		settings.setString(Key.DB_DATABASE, DATABASE);
		settings.setString(Key.DB_USERNAME, USER);
		settings.setString(Key.DB_PASSWORD, PASSWORD);
		return settings;
	}

	/**
	 * @return the shared data source on the test database, whose schema is populated; the
	 *         database is created if missing
	 */
	public static synchronized PopulatingSingleConnectionDataSource dataSource() {
		if (dataSource == null) {
			createDatabaseIfMissing();
			ResourceDatabasePopulator populator = new ResourceDatabasePopulator();
			populator.addScript(new ClassPathResource(SCHEMA));
			PopulatingSingleConnectionDataSource source = new PopulatingSingleConnectionDataSource();
			source.setPopulator(populator);
			source.setListeners(Collections.<DatabaseStatusListener>emptyList());
			source.onSettingsChanged(settings(), EnumSet.allOf(Key.class));
			// opens the connection, which runs the schema script
			new JdbcTemplate(source).execute("SELECT 1");
			dataSource = source;
		}
		return dataSource;
	}

	/** Empties every table of the test database. */
	public static synchronized void clear() {
		JdbcTemplate jdbc = new JdbcTemplate(dataSource());
		List<String> tables = jdbc.queryForList(
				"SELECT table_name FROM information_schema.tables WHERE table_schema=? AND table_type='BASE TABLE'",
				String.class, DATABASE);
		jdbc.execute("SET FOREIGN_KEY_CHECKS=0");
		try {
			for (String table : tables) {
				jdbc.execute("TRUNCATE TABLE `" + table.replace("`", "``") + "`");
			}
		} finally {
			jdbc.execute("SET FOREIGN_KEY_CHECKS=1");
		}
	}

	private static void createDatabaseIfMissing() {
		try {
			Connection con = DriverManager.getConnection("jdbc:mariadb://" + HOST + ":" + PORT + "/", USER, PASSWORD);
			try {
				Statement stmt = con.createStatement();
				stmt.execute("CREATE DATABASE IF NOT EXISTS " + DATABASE);
				stmt.close();
			} finally {
				con.close();
			}
		} catch (SQLException ex) {
			throw new IllegalStateException("Cannot reach the test database at " + HOST + ":" + PORT
					+ " (start MariaDB?)", ex);
		}
	}
}
