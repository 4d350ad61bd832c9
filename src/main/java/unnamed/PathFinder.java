package unnamed;

import java.util.Vector;

public final class PathFinder {

	private byte xMax;
	private byte yMax;

	public PathFinder(byte xMax, byte ySize, byte[][] map, GameScreen gs) {
		this.xMax = xMax;
		this.yMax = ySize;
	}

	/**
	 * Walks from start toward the neighbour with the highest map value until it reaches the
	 * finish, so map values must rise along the route or the walk can loop.
	 */
	public final Vector buildPath(byte[][] map, byte xFinish, byte yFinish,
			byte xStart, byte yStart) 
	{
		Vector vector = null;
		byte x1 = xStart;
		byte y1 = yStart; 

		byte[] vectorItem = { x1, y1 };

		// if new point is  finish point
		if (xFinish == x1 && yFinish == y1) {
			vector = new Vector();
			vector.addElement(vectorItem);
			return vector;
		}

		byte mapSideT = 0;
		byte mapSideR = 0;
		byte mapSideB = 0;
		byte mapSideL = 0;
		
		// detect up side (getting values)
		if (y1 > 0) {
			mapSideT = map[y1 - 1][x1];
		}
		// detect down side (getting values)
		if (y1 < (yMax - 1)) {
			mapSideB = map[y1 + 1][x1];
		}

		// detect left side (getting values)
		if (x1 > 0) { 
			mapSideL = map[y1][x1 - 1];
		}
		// detect right side (getting values)
		if (x1 < (xMax - 1)) {
			mapSideR = map[y1][x1 + 1];
		}

		
		// searching for most valuable side
		int maxSideLafterCompare = mapSideL > mapSideR ? mapSideL : mapSideR; 
		int maxSideTafterCompare = mapSideT > mapSideB ? mapSideT : mapSideB;


		// On ties the order is up, down, left, right.
		int maxValueSideNum = Math.max(maxSideLafterCompare, maxSideTafterCompare);
		
		if (maxValueSideNum == mapSideT) { // try to up
			// Each step recurses, so path length is bounded by stack depth.
			vector = buildPath(map, xFinish, yFinish, x1, (byte) (y1 - 1));// recursive invoke for next element
		}
		else if (maxValueSideNum == mapSideB) { // try to Bottom
			vector = buildPath(map, xFinish, yFinish, x1, (byte) (y1 + 1));// recursive invoke for next element
		}

		else if (maxValueSideNum == mapSideL) { // try to left
			vector = buildPath(map, xFinish, yFinish, (byte) (x1 - 1), y1);// recursive invoke for next element
		}

		else { // try to right
			vector = buildPath(map, xFinish, yFinish, (byte) (x1 + 1), y1);// recursive invoke for next element
		} 

		// add element in last position in vector
		vector.addElement(vectorItem);
		
		return vector; 

	}

}
