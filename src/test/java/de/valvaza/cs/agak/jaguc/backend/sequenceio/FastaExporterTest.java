/*
 * Checks that FastaExporter writes each read as a header line holding its id and the properties
 * given for it, then its sequence wrapped at 60 symbols. An empty read gives a header and one
 * empty line.
 */
package de.valvaza.cs.agak.jaguc.backend.sequenceio;

import static org.junit.Assert.assertEquals;

import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.InputSequenceImpl;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

public class FastaExporterTest {

	@Test
	public void writesPropertiesOnceAndWrapsAt60() throws Exception {
		// an id read back from an earlier export still carries that export's properties
		InputSequence a = new InputSequenceImpl(null, 1, "read7 unique-tags=9 length=3 x=y",
				StringUtils.repeat("ACGTA", 26), 2, false);
		// read8 has no entry in the property map, so the old property in its id is dropped and
		// only its name is written.
		InputSequence b = new InputSequenceImpl(null, 2, "read8 sequences-in-cluster=4",
				StringUtils.repeat("T", 120), 1, false);
		// An empty sequence still gets its header line and an empty line.
		InputSequence c = new InputSequenceImpl(null, 3, "read9", "", 1, false);
		List<InputSequence> seqs = Arrays.asList(a, b, c);

		Map<InputSequence, EnumMap<SequenceProperty, String>> props =
				new HashMap<InputSequence, EnumMap<SequenceProperty, String>>();
		EnumMap<SequenceProperty, String> p = new EnumMap<SequenceProperty, String>(
				SequenceProperty.class);
		// put in reverse order: the output follows the enum order
		p.put(SequenceProperty.NUM_OF_SEQUENCES, SequenceProperty.NUM_OF_SEQUENCES
				.computeProperty(a, null));
		p.put(SequenceProperty.LENGTH, SequenceProperty.LENGTH.computeProperty(a, null));
		props.put(a, p);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new FastaExporter().exportToStream(seqs, out, props);
		// Expected line ends use the platform separator, as the exporter's output does.
		String nl = System.getProperty("line.separator");
		// Twelve copies of the five-symbol unit make one full 60-symbol line.
		String sixty = StringUtils.repeat("ACGTA", 12);
		// The old length and unique-tags values in the id give way to the newly computed ones, and
		// x=y stays. The 130 symbols (26 times 5) are wrapped as 60, 60 and 10, and
		// NUM_OF_SEQUENCES is written as unique-tags=2 from the count 2.
		assertEquals(">read7 x=y length=130 unique-tags=2" + nl + sixty + nl + sixty + nl
				+ "ACGTAACGTA" + nl + ">read8" + nl + StringUtils.repeat("T", 60) + nl
				+ StringUtils.repeat("T", 60) + nl + ">read9" + nl + nl, out.toString());
	}
}
