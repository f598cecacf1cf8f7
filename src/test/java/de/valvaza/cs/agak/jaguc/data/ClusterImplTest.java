/*
 * Checks that a cluster's representative and its sorted member list are the same whatever order
 * the members are added in. getSequences, by contrast, keeps the insertion order.
 */
package de.valvaza.cs.agak.jaguc.data;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ClusterImplTest {

	private static InputSequence seq(int id, int count, String barcode) {
		// The sample is null, and only the count and internal id matter for the ordering checked
		// here.
		return new InputSequenceImpl(null, id, "s" + id, "ACGT", count, false, barcode);
	}

	private final InputSequence a = seq(0, 2, "AAA");
	private final InputSequence b = seq(1, 5, null);
	private final InputSequence c = seq(2, 5, "AAA");
	private final InputSequence d = seq(3, 1, "CCC");

	/**
	 * The first member goes to the constructor and the rest are added one by one, as a cluster is
	 * built up.
	 */
	private static ClusterImpl cluster(InputSequence... members) {
		ClusterImpl result = new ClusterImpl(null, members[0]);
		for (int i = 1; i < members.length; i++) {
			result.addSequence(members[i]);
		}
		return result;
	}

	@Test
	public void representativeIsTheMostAbundantWhateverTheOrder() {
		// highest count wins, of equal counts the lower internal id; a reload adds in another order
		ClusterImpl clustered = cluster(a, b, c, d);
		ClusterImpl reloaded = cluster(d, c, a, b);
		assertEquals(b, clustered.getRepresentative());
		assertEquals(b, reloaded.getRepresentative());
		// b and c tie at count 5, and b's id 1 beats c's id 2. Then come a (count 2) and d (count
		// 1). Barcodes play no part, since b has none.
		List<InputSequence> expected = Arrays.asList(b, c, a, d);
		assertEquals(expected, clustered.getSortedSequences());
		assertEquals(expected, reloaded.getSortedSequences());
		assertEquals(Arrays.asList(d, c, a, b), reloaded.getSequences());
	}
}
