/*
 * Writes sequences as FASTA: a ">" header line with the id, then the residues in lines of at most
 * 60 characters. Every SequenceProperty find pattern is first stripped from the id, and then the
 * properties given for that sequence are appended as " name=value". The two-argument methods pass
 * an empty property map. The file variant opens a FileOutputStream and hands it to the stream
 * variant, which closes it when done.
 */
package de.valvaza.cs.agak.jaguc.backend.sequenceio;

import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.data.InputSequence;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class FastaExporter implements SequenceExporter {
	@Override
	public void exportToFile(List<? extends InputSequence> sequences, File file) throws BackendException {
		// The typed local lets emptyMap infer the property-map type and selects the three-argument
		// overload.
		Map<InputSequence, EnumMap<SequenceProperty, String>> empty = Collections.emptyMap();
		exportToFile(sequences, file, empty);
	}

	@Override
	public void exportToStream(List<? extends InputSequence> sequences, OutputStream stream) throws BackendException {
		Map<InputSequence, EnumMap<SequenceProperty, String>> empty = Collections.emptyMap();
		exportToStream(sequences, stream, empty);
	}

	@Override
	public void exportToFile(List<? extends InputSequence> sequences,
							 File file,
							 Map<InputSequence, EnumMap<SequenceProperty, String>> properties) throws BackendException {
		try {
			// The opened stream is closed by exportToStream; only failure to open the file is
			// handled here.
			exportToStream(sequences, new FileOutputStream(file), properties);
		} catch (FileNotFoundException ex) {
			throw new BackendException("FileNotFoundException: " + ex.getMessage(), ex);
		}
	}

	@Override
	public void exportToStream(List<? extends InputSequence> sequences,
							   OutputStream stream,
							   Map<InputSequence, EnumMap<SequenceProperty, String>> properties) throws BackendException {
		assert properties != null;
		// Closing the writer, also when a write fails, flushes it and also closes the caller's stream.
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream))) {
			for (InputSequence sequence : sequences) {
				String seqId = sequence.getSeqId();
				String string = sequence.getString();
				// Strips every property's pattern from the id first, so that the only tags written
				// are the ones from the map.
				for (SequenceProperty prop : SequenceProperty.values()) {
					Matcher deleter = prop.getFindPattern().matcher(seqId);
					seqId = deleter.replaceAll("");
				}
				if (properties.containsKey(sequence)) {
					// An EnumMap iterates in SequenceProperty declaration order, which sets the
					// order of the appended tags.
					for (SequenceProperty prop : properties.get(sequence).keySet()) {
						seqId = seqId + " " + prop.getName() + "=" + properties.get(sequence).get(prop);
					}
				}
				writer.write(">" + seqId);
				writer.newLine();
				int pos;
				// Writes full lines while more than 60 characters remain, then the rest. For
				// example, 130 characters give lines of 60, 60 and 10, 120 give 60 and 60, and an
				// empty string gives one blank line.
				for (pos = 0; pos + 60 < string.length(); pos += 60) {
					writer.write(string.substring(pos, pos + 60));
					writer.newLine();
				}
				writer.write(string.substring(pos));
				writer.newLine();
			}
		} catch (IOException ex) {
			// Covers failures both while writing and while closing the writer.
			throw new BackendException("IOException: " + ex.getMessage(), ex);
		}
	}
}
