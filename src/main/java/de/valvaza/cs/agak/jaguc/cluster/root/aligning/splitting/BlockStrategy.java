package de.valvaza.cs.agak.jaguc.cluster.root.aligning.splitting;

import de.valvaza.cs.agak.jaguc.data.InputSequence;
import de.valvaza.cs.agak.jaguc.remote.BlockInfo;
import de.valvaza.cs.agak.jaguc.remote.Strategy;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Cuts the lower triangle of the similarity matrix of <code>n</code> sequences into square blocks
 * of a fixed side length, in the layout {@code MiniSimMergerDiskImpl} reads:
 * <ul>
 * <li>block rows start at the top rows 0, b, 2b, ... and are b rows high (the last one may be
 * lower);</li>
 * <li>each block row is covered from column 0 by rectangular blocks b columns wide and ends in the
 * triangular block on the diagonal (x == y), as wide as the block row is high;</li>
 * <li>a block is named by x = its top row and y = its most left column.</li>
 * </ul>
 * Block rows are handed out from top to bottom, each from left to right. The level of a
 * {@link BlockInfo} is the index of its block row.
 */
public class BlockStrategy implements Strategy {

	private final List<InputSequence> sequences;

	private final int blockSize;

	/** all blocks in the order they are handed out */
	private final List<BlockInfo> blocks = new ArrayList<BlockInfo>();

	private final Map<Point, BlockInfo> blocksByCoordinates = new HashMap<Point, BlockInfo>();

	private final List<Integer> topRows = new ArrayList<Integer>();

	private int nextBlock = 0;

	/**
	 * @param sequences the sequences of the matrix, in matrix order
	 * @param blockSize the side length of the blocks, at least 1
	 */
	public BlockStrategy(final List<InputSequence> sequences, final int blockSize) {
		if (blockSize < 1) {
			throw new IllegalArgumentException("Block size must be at least 1, not " + blockSize);
		}
		this.sequences = Collections.unmodifiableList(new ArrayList<InputSequence>(sequences));
		this.blockSize = blockSize;

		int n = sequences.size();
		int level = 0;
		for (int top = 0; top < n; top += blockSize, level++) {
			topRows.add(top);
			int height = Math.min(blockSize, n - top);
			// top is a multiple of blockSize, so the rectangular blocks end exactly at column top
			for (int left = 0; left < top; left += blockSize) {
				addBlock(new BlockInfo(top, left, height, blockSize, level));
			}
			addBlock(new BlockInfo(top, top, height, height, level));
		}
	}

	private void addBlock(final BlockInfo block) {
		blocks.add(block);
		blocksByCoordinates.put(new Point(block.getCoordX(), block.getCoordY()), block);
	}

	/**
	 * @throws IllegalArgumentException if no block has these coordinates
	 */
	private BlockInfo getBlock(final int coordX, final int coordY) {
		BlockInfo block = blocksByCoordinates.get(new Point(coordX, coordY));
		if (block == null) {
			throw new IllegalArgumentException("There is no block (" + coordX + "," + coordY + ")");
		}
		return block;
	}

	/**
	 * @return the blocks of the block row, left to right, the diagonal block last
	 * @throws IllegalArgumentException if no block row starts at this row
	 */
	private List<BlockInfo> getBlockRow(final int topRow) {
		List<BlockInfo> row = new ArrayList<BlockInfo>();
		for (BlockInfo block : blocks) {
			if (block.getCoordX() == topRow) {
				row.add(block);
			}
		}
		if (row.isEmpty()) {
			throw new IllegalArgumentException("No block row starts at row " + topRow);
		}
		return row;
	}

	@Override
	public BlockInfo nextBlockInfo() {
		if (!hasNextBlockInfo()) {
			throw new NoSuchElementException("All " + blocks.size() + " blocks have been handed out");
		}
		return blocks.get(nextBlock++);
	}

	@Override
	public boolean hasNextBlockInfo() {
		return nextBlock < blocks.size();
	}

	/** @return the number of blocks */
	@Override
	public int size() {
		return blocks.size();
	}

	@Override
	public List<InputSequence> getSequences() {
		return sequences;
	}

	@Override
	public int getVerticalLength(final int coordX, final int coordY) {
		return getBlock(coordX, coordY).getVerticalLength();
	}

	@Override
	public int getHorizontalLength(final int coordX, final int coordY) {
		return getBlock(coordX, coordY).getHorizontalLength();
	}

	/**
	 * @param level the top row of the block row
	 * @return the widths of the blocks of the block row, left to right, the diagonal block last
	 */
	@Override
	public List<Integer> getHorizontalBlockLengths(final int level) {
		List<Integer> lengths = new ArrayList<Integer>();
		for (BlockInfo block : getBlockRow(level)) {
			lengths.add(block.getHorizontalLength());
		}
		return lengths;
	}

	/**
	 * @param level the top row of the block row
	 * @return the most left columns of the blocks of the block row, left to right, the diagonal
	 *         block last
	 */
	@Override
	public List<Integer> getMostLeftColumns(final int level) {
		List<Integer> columns = new ArrayList<Integer>();
		for (BlockInfo block : getBlockRow(level)) {
			columns.add(block.getCoordY());
		}
		return columns;
	}

	/** @return the top rows of the block rows, ascending */
	@Override
	public List<Integer> getTopRows() {
		return Collections.unmodifiableList(topRows);
	}

	@Override
	public int numberOfRows() {
		return topRows.size();
	}

	/** @return a new list of the coordinates (x, y) of all blocks, in the order they are handed out */
	@Override
	public ArrayList<Point> getAllCoordinates() {
		ArrayList<Point> coordinates = new ArrayList<Point>(blocks.size());
		for (BlockInfo block : blocks) {
			coordinates.add(new Point(block.getCoordX(), block.getCoordY()));
		}
		return coordinates;
	}

	@Override
	public String toString() {
		return "BlockStrategy(sequences=" + sequences.size() + ", blockSize=" + blockSize + ", blocks=" + blocks.size() + ')';
	}
}
