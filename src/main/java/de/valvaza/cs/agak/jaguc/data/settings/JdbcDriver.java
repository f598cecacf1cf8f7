package de.valvaza.cs.agak.jaguc.data.settings;

/**
 * The JDBC drivers the program can connect with. The connection URL is
 * <code>"jdbc:" + getInternalName() + "://host:port/database"</code>.
 */
public enum JdbcDriver {
	MARIADB("mariadb", "org.mariadb.jdbc.Driver"),
	MYSQL("mysql", "com.mysql.cj.jdbc.Driver");

	private final String internalName;
	private final String driverClassName;

	private JdbcDriver(String internalName, String driverClassName) {
		this.internalName = internalName;
		this.driverClassName = driverClassName;
	}

	/**
	 * @param name the constant's name or its internal name, in any case
	 * @return the matching driver
	 * @throws IllegalArgumentException if no driver goes by that name
	 */
	public static JdbcDriver forName(String name) {
		if (name != null) {
			String trimmed = name.trim();
			for (JdbcDriver driver : values()) {
				if (driver.name().equalsIgnoreCase(trimmed) || driver.internalName.equalsIgnoreCase(trimmed)) {
					return driver;
				}
			}
		}
		throw new IllegalArgumentException("Unknown JDBC driver: " + name);
	}

	/** @return the name used in the URL, as in "jdbc:mariadb://..." */
	public String getInternalName() {
		return internalName;
	}

	public String getDriverClassName() {
		return driverClassName;
	}
}
