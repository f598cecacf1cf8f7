/*
 * Contract for a split plan that hands out BlockInfo entries one at a time, iterator style,
 * through hasNextBlockInfo and nextBlockInfo. It also answers questions about block lengths per
 * level, rows, columns, sequences and coordinates.
 */
package de.valvaza.cs.agak.jaguc.remote;

import de.valvaza.cs.agak.jaguc.data.InputSequence;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

public interface Strategy {
	
	public BlockInfo nextBlockInfo();
	
	public boolean hasNextBlockInfo();
	
	public int size();

	public List<InputSequence> getSequences();
	
	public int getVerticalLength(int coordX, int coordY);
	
	public int getHorizontalLength(int coordX, int coordY);
	
	public List<Integer> getHorizontalBlockLengths(int level);
	
	public List<Integer> getMostLeftColumns(int level);
	
	public List<Integer> getTopRows();
	
	public int numberOfRows();
	
	/**
	 * Declared with ArrayList rather than List, so implementations must return that concrete
	 * class.
	 */
	public ArrayList<Point> getAllCoordinates();
	
}
