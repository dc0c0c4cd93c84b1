package jpos;

/**
 * PosDouble that also carries a second value and a warning flag.
 */
public class PosDualValue extends PosDouble {
	/**
	 * Carried only; toString and compareTo use just the main value.
	 */
	private double otherValue;
	private boolean isWarning;

	public PosDualValue(double value, double otherValue) {
		this(value, otherValue, false);
	}

	public PosDualValue(double value, double otherValue, boolean isWarning) {
		super(value);
		this.isWarning = isWarning;
		this.otherValue = otherValue;
	}

	public double getOtherValue() {
		return otherValue;
	}

	public boolean isWarning() {
		return this.isWarning;
	}
}
