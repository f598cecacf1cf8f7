-- The schema of the program's database. Run on every new connection, so every statement must be
-- idempotent. Deleting a sample or a run removes what hangs on it (ON DELETE CASCADE).

-- samples: one per imported file
CREATE TABLE IF NOT EXISTS sample (
	sampleId INT NOT NULL AUTO_INCREMENT,
	name VARCHAR(255) NOT NULL,
	description TEXT,
	created DATETIME(3),
	checksum VARCHAR(64),
	PRIMARY KEY (sampleId)
) ENGINE=InnoDB;

-- the unique sequences of a sample; seqId is the FASTA id of the first occurrence
CREATE TABLE IF NOT EXISTS internal_sequence (
	sampleId INT NOT NULL,
	internalId INT NOT NULL,
	seq MEDIUMTEXT NOT NULL,
	seqId TEXT,
	count INT NOT NULL DEFAULT 1,
	PRIMARY KEY (sampleId, internalId),
	CONSTRAINT fk_internal_sequence_sample FOREIGN KEY (sampleId)
		REFERENCES sample (sampleId) ON DELETE CASCADE
) ENGINE=InnoDB;

-- the FASTA ids of every occurrence of a unique sequence
CREATE TABLE IF NOT EXISTS sequence (
	sampleId INT NOT NULL,
	internalId INT NOT NULL,
	seqId TEXT,
	KEY idx_sequence_unique (sampleId, internalId),
	CONSTRAINT fk_sequence_internal_sequence FOREIGN KEY (sampleId, internalId)
		REFERENCES internal_sequence (sampleId, internalId) ON DELETE CASCADE
) ENGINE=InnoDB;

-- the analysis runs of a sample; the objects are stored serialized
CREATE TABLE IF NOT EXISTS sample_run (
	sampleId INT NOT NULL,
	sampleRunId INT NOT NULL,
	date DATETIME(3),
	clusteringMethod MEDIUMBLOB,
	clusteringParameters MEDIUMBLOB,
	alignmentScore MEDIUMBLOB,
	filter MEDIUMBLOB,
	blastLookupParameters MEDIUMBLOB,
	PRIMARY KEY (sampleId, sampleRunId),
	CONSTRAINT fk_sample_run_sample FOREIGN KEY (sampleId)
		REFERENCES sample (sampleId) ON DELETE CASCADE
) ENGINE=InnoDB;

-- the clusters of a run with their serialized BLAST hits (the members are in
-- internal_sequence_to_cluster; the representative follows from them)
CREATE TABLE IF NOT EXISTS cluster (
	sampleId INT NOT NULL,
	sampleRunId INT NOT NULL,
	clusterId INT NOT NULL,
	bestFitHit MEDIUMBLOB,
	maxHit MEDIUMBLOB,
	PRIMARY KEY (sampleId, sampleRunId, clusterId),
	CONSTRAINT fk_cluster_sample_run FOREIGN KEY (sampleId, sampleRunId)
		REFERENCES sample_run (sampleId, sampleRunId) ON DELETE CASCADE
) ENGINE=InnoDB;

-- which cluster of a run each unique sequence belongs to
CREATE TABLE IF NOT EXISTS internal_sequence_to_cluster (
	sampleId INT NOT NULL,
	sampleRunId INT NOT NULL,
	internalId INT NOT NULL,
	clusterId INT NOT NULL,
	PRIMARY KEY (sampleId, sampleRunId, internalId),
	KEY idx_sequence_to_cluster_cluster (sampleId, sampleRunId, clusterId),
	CONSTRAINT fk_sequence_to_cluster_cluster FOREIGN KEY (sampleId, sampleRunId, clusterId)
		REFERENCES cluster (sampleId, sampleRunId, clusterId) ON DELETE CASCADE,
	CONSTRAINT fk_sequence_to_cluster_sequence FOREIGN KEY (sampleId, internalId)
		REFERENCES internal_sequence (sampleId, internalId) ON DELETE CASCADE
) ENGINE=InnoDB;

-- primers for the sequence filters
CREATE TABLE IF NOT EXISTS primer (
	primerId INT NOT NULL AUTO_INCREMENT,
	name VARCHAR(255) NOT NULL,
	pattern VARCHAR(1024) NOT NULL,
	PRIMARY KEY (primerId)
) ENGINE=InnoDB;

-- cluster root tables

-- the slaves of the cluster; a slave registers itself and keeps its heartbeat (database clock)
CREATE TABLE IF NOT EXISTS cluster_slave (
	slaveId INT NOT NULL AUTO_INCREMENT,
	host VARCHAR(255) NOT NULL,
	power INT NOT NULL DEFAULT 1,
	lastHeartbeat TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
	PRIMARY KEY (slaveId)
) ENGINE=InnoDB;

-- one row per run of a mass aligning job: serialized alignment score and alphabet, whether the
-- slaves take its MiniJobs first, and when it started
CREATE TABLE IF NOT EXISTS cluster_job_run (
	jobRunId VARCHAR(255) NOT NULL,
	alignmentScore MEDIUMBLOB NOT NULL,
	alphabet MEDIUMBLOB NOT NULL,
	urgent BOOLEAN NOT NULL DEFAULT FALSE,
	started TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3),
	PRIMARY KEY (jobRunId),
	KEY idx_cluster_job_run_started (started)
) ENGINE=InnoDB;

-- the MiniJobs of a run: block (coordX = top row, coordY = most left column), the two serialized
-- sequence lists, the slave it is given to (NULL: any) and its state (0 waiting, 1 taken, 2 done)
CREATE TABLE IF NOT EXISTS cluster_mini_job (
	jobRunId VARCHAR(255) NOT NULL,
	coordX INT NOT NULL,
	coordY INT NOT NULL,
	sequenceA LONGBLOB NOT NULL,
	sequenceB LONGBLOB NOT NULL,
	slaveId INT,
	state TINYINT NOT NULL DEFAULT 0,
	PRIMARY KEY (jobRunId, coordX, coordY),
	KEY idx_cluster_mini_job_state (state, slaveId),
	CONSTRAINT fk_cluster_mini_job_run FOREIGN KEY (jobRunId)
		REFERENCES cluster_job_run (jobRunId) ON DELETE CASCADE
) ENGINE=InnoDB;

-- the values a slave computed for a MiniJob (big-endian shorts) and whether the root collected them
CREATE TABLE IF NOT EXISTS cluster_mini_sim (
	jobRunId VARCHAR(255) NOT NULL,
	coordX INT NOT NULL,
	coordY INT NOT NULL,
	vals LONGBLOB NOT NULL,
	collected BOOLEAN NOT NULL DEFAULT FALSE,
	PRIMARY KEY (jobRunId, coordX, coordY),
	CONSTRAINT fk_cluster_mini_sim_run FOREIGN KEY (jobRunId)
		REFERENCES cluster_job_run (jobRunId) ON DELETE CASCADE
) ENGINE=InnoDB;
