package jpos.labelprinting;

/**
 * A template condition on three values, e.g. {BETWEEN_IN:(low):(value):(high):(text printed when true)}.
 */
@FunctionalInterface
public interface IThreeParamCheckCondition {
    /**
     * Returns true when the function's text is to be printed.
     */
    boolean check(String value1, String value2, String value3);
}
