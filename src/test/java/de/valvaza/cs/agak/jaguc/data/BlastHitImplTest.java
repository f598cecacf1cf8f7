/*
 * Checks that a BLAST database comment line is parsed into named properties in the order they
 * appear. It also checks the hit type, the score and the threshold flag, and that the short view
 * shows the organism with the score as a percentage.
 */
package de.valvaza.cs.agak.jaguc.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class BlastHitImplTest {

	@Test
	public void valuesRunToTheNextPropertyName() {
		// The two spaces after "AB1", the "=" inside "a=b" and the trailing " \n" each test where
		// a value ends and what is trimmed from it.
		BlastHit hit = BlastHitImpl.fromBlastDbCommentLine(BlastHit.Type.MAX_HIT, (short) 9512,
				">AB1.1 GenebankAccessionNumber=AB1  GenebankOrganism=Escherichia coli str. K-12"
						+ " note=a=b GenebankTaxonomy= \n", true);
		Map<String, String> p = hit.getProperties();
		// Keys come out in the order they occur in the line, and the leading ">AB1.1" id is not a
		// key.
		assertEquals(Arrays.asList("GenebankAccessionNumber", "GenebankOrganism", "note",
				"GenebankTaxonomy"), Arrays.asList(p.keySet().toArray()));
		assertEquals("AB1", p.get("GenebankAccessionNumber"));
		assertEquals("Escherichia coli str. K-12", p.get("GenebankOrganism"));
		// "=" inside a value does not start a property; an empty value stays empty
		assertEquals("a=b", p.get("note"));
		// Only a space and the line break follow "GenebankTaxonomy=", so after trimming the value
		// is empty rather than missing.
		assertEquals("", p.get("GenebankTaxonomy"));
		assertEquals(BlastHit.Type.MAX_HIT, hit.getType());
		assertEquals(9512, hit.getScore());
		assertTrue(hit.isBelowThreshold());
		// The score 9512 is shown as 95.12%.
		assertTrue(hit.getShortView(de.valvaza.cs.agak.jaguc.data.stringize.ToStringMode.ASCII)
				.contains("Escherichia coli str. K-12 (95.12%, below threshold)"));
	}
}
