/*
 * Writes a MassAligningJobImpl to a file with Java serialization and reads it back. It checks that
 * the read job equals the written one and returns the same score, filter, alphabet, checksum,
 * target file and sequences. After reading, the sequences no longer refer to their sample.
 */
package de.valvaza.cs.agak.jaguc.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.valvaza.cs.agak.jaguc.backend.sequenceio.DefaultSequenceFilter;
import de.valvaza.cs.agak.jaguc.backend.sequenceio.SequenceFilter;
import de.valvaza.cs.agak.jaguc.data.AlphabetImpl;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.InputSequenceImpl;
import de.valvaza.cs.agak.jaguc.data.SampleImpl;
import de.valvaza.cs.agak.jaguc.data.aligning.IUBScore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.SerializationUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MassAligningJobFileTest {

	/**
	 * Gives each test fresh files, removed after it runs.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void jobFileWrittenByThePanelIsReadByTheClusterRoot() throws Exception {
		SampleImpl sample = new SampleImpl();
		// The two sequences differ in count, in the reversed flag and in having a barcode, so each
		// field's round trip is visible.
		List<InputSequence> sequences = Arrays.<InputSequence>asList(
				new InputSequenceImpl(sample, 4, "read4", "ACGTTGCA", 3, false),
				new InputSequenceImpl(sample, 7, "read7", "ACGTAGCA", 1, true, "GGAT"));
		SequenceFilter filter = new DefaultSequenceFilter.Builder().withAlphabet(new AlphabetImpl("ACGT"))
				.withMinimumLength(5).build();
		File simFile = temp.newFile("sample.jsf");
		MassAligningJobImpl written = new MassAligningJobImpl("MAJ_3_2024-0-1_9-5-3@127.0.0.1", sequences,
				new IUBScore('T'), "checksum", filter, simFile);

		// as SampleRunInitPanel writes it and cluster.root.Main reads it
		File jobFile = temp.newFile("MAJ_3.jjf");
		// commons-lang closes the stream after writing, so the file is complete before it is read.
		SerializationUtils.serialize(written, new BufferedOutputStream(new FileOutputStream(jobFile)));
		MassAligningJob read = (MassAligningJob) SerializationUtils.deserialize(new BufferedInputStream(
				new FileInputStream(jobFile)));

		assertEquals(written, read);
		assertEquals(new IUBScore('T'), read.alignmentScore());
		assertEquals(filter, read.sequenceFilter());
		// The job reports ACGT as its alphabet, though no alphabet is passed to its constructor on
		// its own.
		assertEquals(new AlphabetImpl("ACGT"), read.alphabet());
		assertEquals("checksum", read.fnaFileChecksum());
		assertEquals(simFile, read.targetSimilarityFile());
		assertEquals(2, read.sequences().size());
		InputSequence second = read.sequences().get(1);
		// Joining the fields gives one assertion that shows every differing field in its message.
		assertEquals("read7 7 ACGTAGCA 1 true GGAT", second.getSeqId() + " " + second.getInternalId() + " "
				+ second.getString() + " " + second.getCount() + " " + second.isReversed() + " "
				+ second.getBarcodeSequence());
		// The sequence was built with a sample, but after reading its sample is null.
		assertNull("the sample stays out of the job file", second.getSample());
	}
}
