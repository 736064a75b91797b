package com.elvalio.kit.util;

/**
 * Rounding to a step, as the voice triggers and chart axes use it: roundDownToNearest(7.3f, 2.5f)
 * is 5, roundUpToNearest(7.3f, 2.5f) is 7.5.
 */
public class MathUtil {

	public static float roundDownToNearest(float value, float step) {
		return (float) (Math.floor(value / step) * step);
	}

	public static float roundUpToNearest(float value, float step) {
		return (float) (Math.ceil(value / step) * step);
	}
}
