package com.solvelin.appsupport.helper;

import java.math.BigDecimal;

/**
 * Math helpers.
 */
public class MH {

	/** Rounds half up to the given number of decimals: round(1.25, 1) gives 1.3. */
	public static double round(double value, int decimals) {
		return BigDecimal.valueOf(value).setScale(decimals, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/** Where value lies in [min, max], as a fraction: 150 in [0, 200] gives 0.75. */
	public static double getValuePercent(double value, double min, double max) { return (value - min) / (max - min); }

	/** Inverse of getValuePercent: 0.75 in [0, 200] gives 150. */
	public static double getPercentValue(double percent, double min, double max) { return min + percent * (max - min); }

	/** Decimals the value needs: 200 gives 0, 1.5 gives 1, 0.25 gives 2. */
	public static int getDecimalsCount(double value) {
		return Math.max(0, BigDecimal.valueOf(value).stripTrailingZeros().scale());
	}

	/** Seconds to nanoseconds. */
	public static long nanoSec(double seconds) { return (long)(seconds * 1e9); }

	/** Shortest plain text of the value: 120.0 gives "120", 1.50 gives "1.5". */
	public static String toString(double value) { return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString(); }
}
