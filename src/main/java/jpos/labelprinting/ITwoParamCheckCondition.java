package jpos.labelprinting;

/**
 * A template condition on two values, e.g. {EQU:(value1):(value2):(text printed when true)}.
 */
@FunctionalInterface
public interface ITwoParamCheckCondition {
    /**
     * Returns true when the function's text is to be printed.
     */
    boolean check(String value1, String value2);
}
