package de.valvaza.cs.agak.jaguc.backend.aligning.transforming;

import de.valvaza.cs.agak.jaguc.backend.AbstractTask;
import de.valvaza.cs.agak.jaguc.backend.BackendException;
import de.valvaza.cs.agak.jaguc.backend.aligning.preprocessing.Preprocessor;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.InputSequenceSource;
import de.valvaza.cs.agak.jaguc.data.Alphabet;
import de.valvaza.cs.agak.jaguc.data.InputSequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads all sequences of a source (a {@link de.valvaza.cs.agak.jaguc.backend.sequenceio.ListReader}
 * filters them on the way) and turns each into the list of hops into the alphabet, that is the
 * index of each of its symbols in {@link Alphabet#getAlphabet()}. The source is read once, when
 * the sequences are first asked for.
 */
public class HoppsListGenerator extends AbstractTask implements Preprocessor {

	private final Logger logger = Logger.getLogger(getClass());

	private final Alphabet alphabet;
	private final InputSequenceSource source;

	private List<InputSequence> sequences;
	private List<byte[]> hopps;

	public HoppsListGenerator(Alphabet alphabet, InputSequenceSource source) {
		assert alphabet != null && source != null;
		this.alphabet = alphabet;
		this.source = source;
	}

	@Override
	public Alphabet getAlphabet() {
		return alphabet;
	}

	@Override
	public synchronized List<InputSequence> getSequences() throws BackendException {
		generate();
		return sequences;
	}

	@Override
	public synchronized List<byte[]> getSymbolIndices() throws BackendException {
		generate();
		return hopps;
	}

	private void generate() throws BackendException {
		if (sequences != null) {
			return;
		}
		final char[] symbols = alphabet.getAlphabet();
		// Maps a character to its index plus one; 0 marks a character outside the alphabet.
		final int[] indexOf = new int[Character.MAX_VALUE + 1];
		for (int i = 0; i < symbols.length; i++) {
			indexOf[symbols[i]] = i + 1;
		}

		final List<InputSequence> read = new ArrayList<InputSequence>();
		final List<byte[]> encoded = new ArrayList<byte[]>();
		InputSequence sequence;
		while ((sequence = source.nextSequence()) != null) {
			final String string = sequence.getString();
			final byte[] indices = new byte[string.length()];
			for (int i = 0; i < indices.length; i++) {
				final int index = indexOf[string.charAt(i)];
				if (index == 0) {
					throw new BackendException("Sequence " + sequence.getSeqId() + " holds the symbol '"
							+ string.charAt(i) + "', which is not in the alphabet " + alphabet);
				}
				indices[i] = (byte) (index - 1);
			}
			read.add(sequence);
			encoded.add(indices);
			if (read.size() % 1000 == 0) {
				reportProgress("Preparing sequences", read.size(), -1L);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("<generate>\t" + read.size() + " sequences prepared");
		}
		reportProgress("Prepared " + read.size() + " sequences", read.size(), read.size());
		sequences = Collections.unmodifiableList(read);
		hopps = Collections.unmodifiableList(encoded);
	}
}
