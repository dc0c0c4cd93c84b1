package jpos;

/**
 * Performs a regular expression match and replacement when applied to an input string.
 */
public class RegexOperation {
    private String regex;
    private String replacement;

    /**
     * Creates an operation with a regular expression that matches the input that will be replaced and the replacement
     * text.
     * @param regex regular expression matching the text to replace
     * @param replacement replacement text
     */
    public RegexOperation(String regex, String replacement) {
        this.regex = regex;
        this.replacement = replacement;
    }

    /**
     * Applies a regular expression match and replacement to the input string.
     * @param text input string, null is treated as empty
     * @return the input with all matches replaced
     */
    public String replace(String text) {
        // Null becomes "", so the result is never null.
        text = StringUtils.nullToEmpty(text);
        // The pattern is recompiled on each call. In the replacement, $ and backslash have special
        // meaning.
        return text.replaceAll(regex, replacement);
    }

    /**
     * Creates a regular expression to replace the contents of XML between the tags.
     * @param xmlElementName name of the XML element whose content is replaced
     * @param contentReplacement text put between the tags
     * @return the operation
     */
    public static RegexOperation generateHideXmlElementOperation(String xmlElementName, String contentReplacement) {
        // (?s) lets the content span lines, and the reluctant .*? stops at the first closing tag.
        // Only tags written exactly as <name>, with no attributes, match. For example, "pin" with
        // "****" turns <pin>1234</pin> into <pin>****</pin>.
        String regex = String.format("(?s)<%s>.*?<\\/%s>", xmlElementName, xmlElementName);
        // The backslash before / is consumed by replaceAll, so the output contains a plain "/".
        String replacementString = String.format("<%s>%s<\\/%s>", xmlElementName, contentReplacement, xmlElementName);
        return new RegexOperation(regex, replacementString);
    }
}
