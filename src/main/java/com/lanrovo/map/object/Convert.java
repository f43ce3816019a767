/*
 * Converts degrees to microdegrees, truncated toward zero, so 1.5 gives 1500000.
 */
package com.lanrovo.map.object;

public class Convert {
	public static int asMicroDegrees(double degrees) {
		return (int) (degrees * 1E6);
	}
}
