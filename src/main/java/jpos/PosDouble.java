package jpos;

import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * Wrapper for Double so the toString method uses customer preferences.
 */
public class PosDouble implements Comparable<PosDouble> {
	private Double value;
	private DecimalFormat decFormat;

	/**
	 * Uses customer preferences...
	 */
	public PosDouble(double d) {
		this.value = new Double(d);
		// Shares the application's currency format object, so later changes to it affect toString.
		this.decFormat = SP.sParams.currFormat;
	}

	/**
	 * Parses the text with customer preferences; unparsable text gives zero.
	 */
	public PosDouble(String s) {
		this.decFormat = SP.sParams.currFormat;
		try {
			// Text that the format can't parse gives zero.
			this.value = this.decFormat.parse(s).doubleValue();
		} catch (ParseException e) {
			this.value = new Double(0);
		}
	}

	/**
	 * Ignores customer preferences and uses the given maximum number of
	 * decimal digits.
	 * 
	 * @param d
	 *            the value
	 * @param precision
	 *            maximum number of decimal digits
	 */
	public PosDouble(double d, int precision) {
		this.value = new Double(d);
		this.decFormat = new DecimalFormat();
		// The default locale pattern is kept, including grouping. With precision 2, 3.14159 prints
		// as 3.14.
		this.decFormat.setMaximumFractionDigits(precision);
	}

	public String toString() {
		return this.decFormat.format(this.value.doubleValue());
	}

	public double doubleValue() {
		return this.value;
	}

	public static PosDouble valueOf(double d) {
		return new PosDouble(d);
	}

	public static PosDouble valueOf(double d, int precision) {
		return new PosDouble(d, precision);
	}

	public int compareTo(PosDouble anotherPosDouble) {
		// A null argument or null value sorts before this one.
		if (anotherPosDouble == null || anotherPosDouble.value == null) {
			return 1;
		}
		return this.value.compareTo(anotherPosDouble.value);
	}
}
