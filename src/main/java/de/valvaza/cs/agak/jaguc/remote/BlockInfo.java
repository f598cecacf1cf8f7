/*
 * Holds one block's position (coordX, coordY), its vertical and horizontal lengths and a level.
 * Only the constructor sets these fields, and only getters and toString read them.
 */
package de.valvaza.cs.agak.jaguc.remote;

public class BlockInfo {
	private int coordX;
	private int coordY;
	private int verticalLength;
	private int horizontalLength;
	private int level;

	public BlockInfo(int coordX, int coordY, int verticalLength, int horizontalLength, int level) {
		this.coordX = coordX;
		this.coordY = coordY;
		this.verticalLength = verticalLength;
		this.horizontalLength = horizontalLength;
		this.level = level;
	}
	
	public int getCoordX() {
		return coordX;
	}

	public int getCoordY() {
		return coordY;
	}
	
	public int getVerticalLength() {
		return verticalLength;
	}
	
	public int getHorizontalLength() {
		return horizontalLength;
	}
	
	public int getLevel() {
		return level;
	}
	
	/**
	 * True exactly when the block lies on the diagonal, where both coordinates are equal. For
	 * example, (3,3) gives true and (3,4) gives false, whatever the lengths are.
	 */
	public boolean isTriangular() {
		return coordX==coordY;
	}

	@Override
	public String toString() {
		return "BlockInfo(coordX=" + coordX + ", coordY=" + coordY + ", verticalLength=" + verticalLength + ", horizontalLength=" + horizontalLength + ", level=" + level + ')';
	}
	
	
}
