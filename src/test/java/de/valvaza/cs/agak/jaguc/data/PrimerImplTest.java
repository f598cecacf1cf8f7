package de.valvaza.cs.agak.jaguc.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PrimerImplTest {

	private final Primer primer = new PrimerImpl("p", "ARYN");

	@Test
	public void iupacCodesMatchAtTheVeryStartOrEnd() {
		assertTrue(primer.matches("AGCTCCCC", true));
		assertTrue(primer.matches("aauacccc", true)); // case ignored, U read as T, N any symbol
		assertFalse(primer.matches("ACCTCCCC", true)); // R is A or G, not C
		assertFalse(primer.matches("CAGCTCCC", true)); // one symbol before the site: no match
		assertTrue(primer.matches("CCCCAGTA", false));
		assertFalse(primer.matches("CCCCAGTAC", false));
		assertFalse(primer.matches("AGT", true)); // shorter than the pattern
		assertTrue(new PrimerImpl("t", "T").matches("U", true));
	}
}
