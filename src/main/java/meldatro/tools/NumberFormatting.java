package meldatro.tools;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Scaling between the raw integers of the target and physical values.
 */
public class NumberFormatting {

	/** value/scale rounded to a whole number */
	public static long scaleFloatToInteger(double value, double scale) {
		return Math.round(value / scale);
	}

	/** raw*scale */
	public static double scaleIntegerToFloatOrig(long raw, double scale) {
		return raw * scale;
	}

	/** raw*scale as text with as many decimals as the scale resolves */
	public static String integerToFormattedString(long raw, double scale) {
		int decimals = Math.max(0, (int)Math.ceil(-Math.log10(Math.abs(scale))));
		return BigDecimal.valueOf(raw * scale).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
	}
}
