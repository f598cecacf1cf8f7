package de.valvaza.cs.agak.jaguc.data.settings;

import java.io.File;

/**
 * The keys of the {@link Settings}, each with its built-in default. A settings file
 * names them exactly as written here.
 */
public enum Key {
	/** the FASTA file the BLAST database was formatted from (its index files lie beside it) */
	BLAST_DATABASE_FILE(Type.STRING, System.getProperty("user.home") + File.separator + "blastdb"
			+ File.separator + "db.fna"),
	BLAST_DISMATCH_PENALTY(Type.INTEGER, "-3"),
	/** the (legacy) megablast executable, a path or a name on the PATH */
	BLAST_EXECUTABLE(Type.STRING, "megablast"),
	BLAST_GAP_EXTENSION_COST(Type.INTEGER, "2"),
	BLAST_GAP_OPEN_COST(Type.INTEGER, "5"),
	BLAST_HITS_TO_EVALUATE(Type.INTEGER, "10"),
	BLAST_MATCH_REWARD(Type.INTEGER, "1"),
	/** whether aligning may be handed to the cluster root */
	CLUSTER_SUPPORT(Type.BOOLEAN, "false"),
	CPU_CORES(Type.INTEGER, String.valueOf(Runtime.getRuntime().availableProcessors())),
	/** in percent: a BLAST hit at least this good names the critter */
	CRITTER_SPECIFIED_THRESHOLD(Type.INTEGER, "97"),
	CSV_EXPORT_USE_TABLE_LAYOUT(Type.BOOLEAN, "false"),
	DB_DATABASE(Type.STRING, "jaguc"),
	/** a {@link JdbcDriver} name */
	DB_DRIVER(Type.STRING, JdbcDriver.MARIADB.name()),
	DB_HOSTNAME(Type.STRING, "localhost"),
	/** null means: ask the user for it when connecting */
	DB_PASSWORD(Type.STRING, null),
	DB_PORT(Type.INTEGER, "3306"),
	DB_USERNAME(Type.STRING, "root"),
	/** the file the settings were loaded from, null for the defaults */
	SETTINGS_FILE(Type.STRING, null),
	/** a folder, used as a file name prefix, so it ends with the file separator */
	TEMPFOLDER(Type.STRING, System.getProperty("java.io.tmpdir")
			+ (System.getProperty("java.io.tmpdir").endsWith(File.separator) ? "" : File.separator));

	/** what a key's value must read as */
	enum Type {
		STRING, INTEGER, BOOLEAN
	}

	private final Type type;
	private final String defaultValue;

	private Key(Type type, String defaultValue) {
		this.type = type;
		this.defaultValue = defaultValue;
	}

	/** @return the built-in value, may be null */
	String getDefault() {
		return defaultValue;
	}

	Type getType() {
		return type;
	}
}
