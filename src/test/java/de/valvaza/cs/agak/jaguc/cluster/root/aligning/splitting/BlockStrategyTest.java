/*
 * Checks how BlockStrategy tiles the similarity matrix and how BlockJobSplitter chooses a block
 * size. For many sequence counts and block sizes, checkLayout marks every cell each handed-out
 * block covers, then walks the block rows the way the merger does, comparing top rows, column
 * offsets and lengths. The splitter test checks which sequences the strategy keeps and how slave
 * power and the minimum and maximum sizes set the block side.
 */
package de.valvaza.cs.agak.jaguc.cluster.root.aligning.splitting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.valvaza.cs.agak.jaguc.backend.sequenceio.DefaultSequenceFilter;
import de.valvaza.cs.agak.jaguc.data.AlphabetImpl;
import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.data.InputSequenceImpl;
import de.valvaza.cs.agak.jaguc.data.PrimerImpl;
import de.valvaza.cs.agak.jaguc.data.aligning.IUBScore;
import de.valvaza.cs.agak.jaguc.remote.BlockInfo;
import de.valvaza.cs.agak.jaguc.remote.MassAligningJobImpl;
import de.valvaza.cs.agak.jaguc.remote.Strategy;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class BlockStrategyTest {

	private static List<InputSequence> sequences(int n, String prefix) {
		List<InputSequence> sequences = new ArrayList<InputSequence>();
		for (int i = 0; i < n; i++)
			sequences.add(new InputSequenceImpl(null, i, "s" + i, (i % 4 == 3 ? "" : prefix) + "ACGTTGCA".substring(i % 5)));
		return sequences;
	}

	@Test
	public void blocksCoverTheLowerTriangleOnceInTheLayoutTheMergerReads() {
		// The counts include 0 and 1, where no pair exists, and the block sizes range from below n
		// to above it.
		for (int n : new int[] { 0, 1, 2, 7, 10, 23 })
			for (int b : new int[] { 1, 3, 5, 10, 40 })
				checkLayout(new BlockStrategy(sequences(n, ""), b), n);
	}

	private void checkLayout(BlockStrategy strategy, int n) {
		String name = n + " sequences, " + strategy;
		// every pair (row, column) with column < row lies in exactly one block
		int[][] covered = new int[n][n];
		Set<Point> handedOut = new HashSet<Point>();
		while (strategy.hasNextBlockInfo()) {
			BlockInfo block = strategy.nextBlockInfo();
			int x = block.getCoordX(), y = block.getCoordY(), v = block.getVerticalLength(), h = block.getHorizontalLength();
			// A coordinate handed out twice makes this add return false.
			assertTrue(name, handedOut.add(new Point(x, y)));
			assertEquals(name, v, strategy.getVerticalLength(x, y));
			assertEquals(name, h, strategy.getHorizontalLength(x, y));
			for (int j = 0; j < v; j++)
				for (int k = 0; k < (block.isTriangular() ? j : h); k++)
					covered[x + j][y + k]++;
		}
		for (int r = 0; r < n; r++)
			for (int c = 0; c < n; c++)
				assertEquals(name + " (" + r + "," + c + ")", c < r ? 1 : 0, covered[r][c]);
		assertEquals(name, handedOut.size(), strategy.size());
		assertEquals(name, handedOut, new HashSet<Point>(strategy.getAllCoordinates()));
		// the merger empties one coordinate list and indexes into another
		strategy.getAllCoordinates().clear();
		assertEquals(name, strategy.size(), strategy.getAllCoordinates().size());

		// the merger's walk: a row of a block row is the rectangular blocks' rows from column 0,
		// then the diagonal block's row
		assertEquals(name, strategy.numberOfRows(), strategy.getTopRows().size());
		int nextTop = 0;
		// Each top row starts where the previous block row ends, so the heights sum to n.
		for (int top : strategy.getTopRows()) {
			assertEquals(name, nextTop, top);
			int height = strategy.getVerticalLength(top, 0);
			List<Integer> lengths = strategy.getHorizontalBlockLengths(top);
			List<Integer> lefts = strategy.getMostLeftColumns(top);
			assertEquals(name, lengths.size(), lefts.size());
			int last = lefts.size() - 1;
			int column = 0;
			// The rectangular blocks of a block row lie side by side from column 0, each as tall
			// as the row, and end exactly at the top row's column, where the diagonal block
			// starts.
			for (int k = 0; k < last; k++) {
				assertEquals(name, column, (int) lefts.get(k));
				assertEquals(name, height, strategy.getVerticalLength(top, column));
				assertEquals(name, (int) lengths.get(k), strategy.getHorizontalLength(top, column));
				column += lengths.get(k);
			}
			assertEquals(name, top, column);
			assertEquals(name, top, (int) lefts.get(last));
			assertEquals(name, height, strategy.getVerticalLength(top, top));
			// The diagonal block is at least height - 1 wide, the longest of its rows left of the
			// diagonal.
			assertTrue(name, lengths.get(last) >= height - 1);
			nextTop += height;
		}
		assertEquals(name, n, nextTop);
	}

	@Test
	public void splitterKeepsTheAcceptedSequencesUnfilteredAndBoundsTheBlockSize() throws Exception {
		List<InputSequence> sequences = sequences(40, "GGCC");
		DefaultSequenceFilter filter = new DefaultSequenceFilter.Builder().withAlphabet(new AlphabetImpl("ACGT"))
				.withPrimerA(new PrimerImpl("p", "GGCC")).withRemovePrimerSites(true).build();
		MassAligningJobImpl job = new MassAligningJobImpl("job", sequences, new IUBScore('T'), "sum", filter, null);
		BlockJobSplitter splitter = new BlockJobSplitter();
		splitter.setMinimumBlockSize(1);

		// a similarity file is read back by filtering its sequences again: they stay as in the job
		Strategy strategy = splitter.splitJob(job, new Point[] { new Point(1, 2), new Point(2, 1) });
		// Ten of the forty sequences lack the primer, leaving 30, and the kept entries are the
		// job's own objects, not trimmed copies.
		assertEquals(30, strategy.getSequences().size());
		for (int i = 0, k = 0; i < 40; i++)
			if (i % 4 != 3)
				assertSame(sequences.get(i), strategy.getSequences().get(k++));
		// 4 blocks per unit of power (3): b = ceil(30 / sqrt(24)) = 7, so 5 block rows, 15 blocks
		assertEquals(7, strategy.getVerticalLength(0, 0));
		// Block rows of 7, 7, 7, 7 and 2 give 5 diagonal blocks plus 10 rectangular ones, 15 in
		// all.
		assertEquals(15, strategy.size());

		// a power below 1 counts as 1; the minimum and maximum side lengths win
		splitter.setMinimumBlockSize(10);
		// Power 0 counts as 1, and although a power of 5000 would call for small blocks, the
		// minimum of 10 sets the side.
		assertEquals(10, splitter.splitJob(job, new Point[] { new Point(1, 0), new Point(2, 5000) }).getVerticalLength(0, 0));
		splitter.setMinimumBlockSize(1);
		splitter.setMaximumBlockSize(4);
		// With no slaves at all, the maximum of 4 bounds the side.
		assertEquals(4, splitter.splitJob(job, new Point[0]).getVerticalLength(0, 0));
	}
}
