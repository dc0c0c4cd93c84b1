package jpos.labelprinting;

/**
 * A template function of two values whose result replaces it, e.g. {MAX:(value1):(value2)}.
 */
@FunctionalInterface
public interface ITemplateFunction {
    /**
     * Returns the text that replaces the whole function in the label.
     */
    String evaluate(String value1, String value2);
}
