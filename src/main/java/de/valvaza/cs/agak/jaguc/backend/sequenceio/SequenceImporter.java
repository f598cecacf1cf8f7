/*
 * Declares the importer contract: a caller configures a Settings object, passes it with a sample
 * and a file, and gets back a Result holding the file checksum, the sequences and, per sequence,
 * the ids of the records merged into it.
 */
package de.valvaza.cs.agak.jaguc.backend.sequenceio;

import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.backend.Task;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.MutableInputSequence;
import de.valvaza.cs.agak.jaguc.data.Sample;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Interface for a sequence importer.
 * The importer can read sequences from files, apply filters and exclude unique sequences
 */
public interface SequenceImporter extends Task {

	final public static class Settings {
		public static Settings defaults() {
			return new Settings();
		}

		/**
		 * All options start off: no singleton removal, and null lengths, which FastaImporter reads
		 * as no limit and no truncation.
		 */
		private boolean deleteSingletons = false;
		private Integer truncateAfterLength = null;
		private Integer minimumLength = null;
		private Integer maximumLength = null;

		/**
		 * Each with-method changes this object and returns it, so chained calls configure one
		 * shared instance; defaults() gives a fresh one each time.
		 */
		public Settings withDeleteSingletons(final boolean deleteSingletons) {
			this.deleteSingletons = deleteSingletons;

			return this;
    }

	    public Settings withMaximumLength(final Integer maximumLength) {
	    	this.maximumLength = maximumLength;

	    	return this;
		}

	    public Settings withMinimumLength(final Integer minimumLength) {
	    	this.minimumLength = minimumLength;

	    	return this;
		}

	    public Settings withTruncateAfterLength(final Integer truncateAfterLength) {
	    	this.truncateAfterLength = truncateAfterLength;

	    	return this;
		}

		public boolean doesDeleteSingletons() {
			return deleteSingletons;
		}

		public Integer getMaximumLength() {
			return maximumLength;
		}

		public Integer getMinimumLength() {
			return minimumLength;
		}

		public Integer getTruncateAfterLength() {
			return truncateAfterLength;
		}
	}

	final public static class Result {
		private final String checksum;
		private final List<? extends MutableInputSequence> sequences;

		private final Map<InputSequence, ? extends List<String>> seqIds;

		/**
		 * The references are stored as passed, without copying, so the result shares the caller's
		 * list and map.
		 */
		public Result(final String checksum, final List<? extends MutableInputSequence> sequences, final Map<InputSequence, ? extends List<String>> seqIds) {
			this.checksum = checksum;
			this.sequences = sequences;
			this.seqIds = seqIds;
		}

		public List<? extends MutableInputSequence> getSequences() {
			return sequences;
		}

		public Map<InputSequence, ? extends List<String>> getSeqIds() {
			return seqIds;
		}

		public String getChecksum() {
			return checksum;
		}
	}

	public Result importSequencesFromFileFor(final Sample s, final File f,
			final Settings settings) throws BackendException;
}
