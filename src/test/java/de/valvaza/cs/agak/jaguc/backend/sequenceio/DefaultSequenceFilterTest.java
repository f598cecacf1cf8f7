/*
 * Checks DefaultSequenceFilter by building filters through its Builder and passing short reads
 * through applyTo. applyTo returns the accepted read, possibly changed, or null when it rejects
 * the read. The tests cover inclusive length bounds, primer placement, barcodes cut after or
 * before the start primer, reversal as a fallback, truncation, equality and hashing of filter
 * settings, and a serialization round trip. The helpers wrap a string into a read with a fixed id,
 * name and count, so a test can check that these fields carry over into a changed result.
 */
package de.valvaza.cs.agak.jaguc.backend.sequenceio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.valvaza.cs.agak.jaguc.backend.persistence.convert.SerializationUtil;
import de.valvaza.cs.agak.jaguc.data.AlphabetImpl;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.InputSequenceImpl;
import de.valvaza.cs.agak.jaguc.data.Primer;
import de.valvaza.cs.agak.jaguc.data.PrimerImpl;

import org.junit.Test;

/** The rules stated in the comments of {@link DefaultSequenceFilter}. */
public class DefaultSequenceFilterTest {

	/**
	 * Five-symbol primers; neither pattern occurs inside BODY, so a match can only come from where
	 * a test places the primer.
	 */
	private static final Primer A = new PrimerImpl("fwd", "GGACT");
	private static final Primer B = new PrimerImpl("rev", "TTCCA");
	/**
	 * With a primer in front, the read is 24 long, the length the truncation test starts from.
	 */
	private static final String BODY = "ACACACACACACACACACA"; // 19, matches no primer
	/**
	 * Six symbols long, to match withBarcodeOfLength(6) in the barcode tests.
	 */
	private static final String BARCODE = "CCCCCC";

	/**
	 * Every filter here starts from this builder, so any symbol other than A, C, G or T makes a
	 * read invalid.
	 */
	private static DefaultSequenceFilter.Builder builder() {
		return new DefaultSequenceFilter.Builder().withAlphabet(new AlphabetImpl("ACGT"));
	}

	/**
	 * Internal id 7, name read7, count 3 and not reversed; the barcode test checks that these
	 * values reach the result.
	 */
	private static InputSequence seq(String s) {
		return new InputSequenceImpl(null, 7, "read7", s, 3, false);
	}

	/**
	 * Reduces a filter result to its string, or null when applyTo rejects the read, so assertions
	 * can compare plain strings.
	 */
	private static String apply(DefaultSequenceFilter filter, String s) {
		InputSequence result = filter.applyTo(seq(s));
		return result == null ? null : result.getString();
	}

	@Test
	public void lengthBoundsAreInclusiveAndSymbolsMustBeInTheAlphabet() {
		// With bounds 4 and 6, lengths 4 and 6 pass and 3 and 7 fail; a read that needs no change
		// comes back as the same object.
		DefaultSequenceFilter filter = builder().withMinimumLength(4).withMaximumLength(6).build();
		InputSequence unchanged = seq("ACGT");
		assertSame(unchanged, filter.applyTo(unchanged));
		assertEquals("ACGTAC", apply(filter, "ACGTAC"));
		assertNull(apply(filter, "ACG"));
		assertNull(apply(filter, "ACGTACG"));
		// N is outside the alphabet, so a read of an allowed length 4 is still rejected.
		assertNull(apply(filter, "ACGN"));
	}

	@Test
	public void primersAtStartAndEnd() {
		// Requiring both primers means A must open the read and B must close it.
		DefaultSequenceFilter both = builder().withPrimerA(A).withPrimerB(B).withRequireBothPrimers(true).build();
		assertEquals(A.getPattern() + BODY + B.getPattern(), apply(both, A.getPattern() + BODY + B.getPattern()));
		assertNull(apply(both, A.getPattern() + BODY));
		assertNull(apply(both, BODY + B.getPattern()));
		assertNull(apply(both, A.getPattern() + B.getPattern() + BODY)); // B not at the end

		// Without withRequireBothPrimers, one primer in its place is enough to accept the read.
		DefaultSequenceFilter one = builder().withPrimerA(A).withPrimerB(B).build();
		assertNotNull(apply(one, A.getPattern() + BODY));
		assertNotNull(apply(one, BODY + B.getPattern()));
		assertNull(apply(one, "T" + A.getPattern() + BODY)); // A not at the start
	}

	@Test
	public void barcodeAfterStartPrimer() {
		// the example of the comment: l = 30, m = 25, barcode 6 -> chars 5..10 are the barcode
		String s = A.getPattern() + BARCODE + BODY;
		// Primer 5 plus barcode 6 plus body 19 gives 30; cutting out the barcode leaves 24.
		assertEquals(30, s.length());
		DefaultSequenceFilter keep = builder().withPrimerA(A).withBarcodeOfLength(6).build();
		InputSequence result = keep.applyTo(seq(s));
		assertEquals(A.getPattern() + BODY, result.getString()); // primer A stays in place
		// The cut-out symbols are kept on the result as its barcode sequence.
		assertEquals(BARCODE, result.getBarcodeSequence());
		// Id, name, count and direction are copied from the input read into the new one.
		assertEquals(7, result.getInternalId());
		assertEquals("read7", result.getSeqId());
		assertEquals(3, result.getCount());
		assertFalse(result.isReversed());

		// With primer removal, primer A goes along with the barcode, which leaves only BODY.
		DefaultSequenceFilter remove = builder().withPrimerA(A).withBarcodeOfLength(6).withRemovePrimerSites(true).build();
		assertEquals(BODY, apply(remove, s));
		// too little behind primer A for the barcode
		assertNull(apply(remove, A.getPattern() + "CCCC"));
		// isValid agrees with applyTo: the read that applyTo rejects is reported invalid.
		assertFalse(remove.isValid(seq(A.getPattern() + "CCCC")));
	}

	@Test
	public void barcodeBeforeStartPrimer() {
		// Barcode TGTGTG, then primer A starting at position 6.
		String s = "TGTGTG" + A.getPattern() + BODY;
		DefaultSequenceFilter.Builder b = builder().withPrimerA(A).withBarcodeOfLength(6).withBarcodeBeforeStartPrimer(true);
		InputSequence kept = b.build().applyTo(seq(s));
		// The leading six symbols are cut off as the barcode, so the read now starts with primer
		// A.
		assertEquals(A.getPattern() + BODY, kept.getString());
		assertEquals("TGTGTG", kept.getBarcodeSequence());
		// the barcode no longer shields primer A from removal
		DefaultSequenceFilter remove = b.withRemovePrimerSites(true).build();
		assertEquals(BODY, apply(remove, s));
		// primer A is matched behind the barcode, not at position 0
		assertNull(apply(remove, A.getPattern() + BODY));
		// too short to hold the barcode
		assertNull(apply(builder().withBarcodeOfLength(6).withBarcodeBeforeStartPrimer(true).build(), "ACGTA"));
	}

	@Test
	public void reversalIsTriedOnlyWhenAllowedAndForwardFails() {
		String forward = A.getPattern() + BODY;
		// BODY reads the same backwards, so the reversal is BODY followed by TCAGG; primer A is
		// not at its start, and the plain filter rejects it.
		String backward = new StringBuilder(forward).reverse().toString();
		assertNull(apply(builder().withPrimerA(A).build(), backward));

		// With tryReversed, the rejected read is reversed, then starts with primer A, and the
		// result is marked as reversed.
		DefaultSequenceFilter filter = builder().withPrimerA(A).withTryReversed(true).build();
		InputSequence result = filter.applyTo(seq(backward));
		assertEquals(forward, result.getString());
		assertTrue(result.isReversed());
		InputSequence valid = seq(forward);
		// A read that passes forward is returned as the same object and is not reversed.
		assertSame(valid, filter.applyTo(valid));
	}

	@Test
	public void truncationAppliesToTheCleanedSequence() {
		String s = A.getPattern() + BODY; // 24
		DefaultSequenceFilter.Builder b = builder().withPrimerA(A).withRemovePrimerSites(true);
		// Primer removal leaves the 19-symbol BODY, and a limit of 10 cuts it to its first 10
		// symbols.
		assertEquals(BODY.substring(0, 10), apply(b.withTruncateAfterLength(10).build(), s));
		// A limit of 20 exceeds the 19 symbols left after removal, so nothing is cut: the limit
		// applies to the cleaned read, not to the 24 symbols read in.
		assertEquals(BODY, apply(b.withTruncateAfterLength(20).build(), s));
		// Builder b keeps the limit 20 set before; with the primers kept, the 24-symbol read is
		// cut to 20.
		assertEquals(s.substring(0, 20), apply(b.withRemovePrimerSites(false).build(), s));
	}

	@Test
	public void filtersCuttingOtherBarcodesDiffer() {
		DefaultSequenceFilter six = builder().withPrimerA(A).withBarcodeOfLength(6).build();
		DefaultSequenceFilter before = builder().withPrimerA(A).withBarcodeOfLength(6).withBarcodeBeforeStartPrimer(true).build();
		DefaultSequenceFilter plain = builder().withPrimerA(A).build();
		// Two filters built with the same settings are equal.
		assertEquals(six, builder().withPrimerA(A).withBarcodeOfLength(6).build());
		// The assertion fails if either equals or the hash codes match; the barcode length and the
		// barcode position both count.
		assertFalse(six.equals(plain) || six.hashCode() == plain.hashCode());
		assertFalse(six.equals(before) || six.hashCode() == before.hashCode());
	}

	@Test
	public void deserializedFilterStillFilters() {
		// The minimum length 4, primer A and primer removal must all survive the round trip.
		DefaultSequenceFilter filter = builder().withMinimumLength(4).withPrimerA(A).withRemovePrimerSites(true).build();
		// Round-trips the filter through SerializationUtil.serialize and deserialize.
		DefaultSequenceFilter copy = (DefaultSequenceFilter) SerializationUtil.deserialize(SerializationUtil.serialize(filter));
		assertEquals(filter, copy);
		assertEquals(BODY, apply(copy, A.getPattern() + BODY));
		// GGACTNN is rejected by the copy, since both its N symbols and the two symbols left after
		// primer removal break its settings.
		assertNull(apply(copy, A.getPattern() + "NN"));
	}
}
