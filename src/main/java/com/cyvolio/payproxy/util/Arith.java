/*
 * Adds and subtracts doubles through BigDecimals built from their decimal strings, so 0.1 + 0.2
 * gives 0.3 rather than 0.30000000000000004, then converts the result back to double.
 */
package com.cyvolio.payproxy.util;

import java.math.BigDecimal;

/**
 * 金额的精确运算
 *
 */
public class Arith {
	
	public static double add(double v1, double v2) {
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.add(b2).doubleValue();
	}
	
	public static double sub(double v1, double v2) {
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.subtract(b2).doubleValue();
	}
}
