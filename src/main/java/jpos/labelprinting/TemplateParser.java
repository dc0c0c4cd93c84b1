/*
 * Holds one label template as text and rewrites it in place through successive regex passes.
 * replaceToken fills {TOKEN} placeholders, optionally changing case, masking or truncating the
 * value; processConditions first evaluates MAX and MIN functions, then replaces each two- and
 * three-operand condition tag with its text when the test holds, or with nothing otherwise;
 * removeXMLTag deletes whole or empty XML-style elements. Every pass rescans from the start after
 * each single replacement, so call order decides what later passes see, and toString returns the
 * current text.
 */
package jpos.labelprinting;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jpos.PosDouble;
import jpos.PosUtils;
import jpos.StringUtils;

public class TemplateParser {
    private String templateContent;

    /**
     * Condition names map to tests: STREQU and STRNEQ compare text exactly and case-sensitively,
     * while the others compare both operands as PosDouble numbers, so "5" EQU "5.00" holds but "5"
     * STREQU "5.00" does not.
     */
    private static enum TwoParamCondition
    {
        STRING_EQUAL("STREQU", (String value1, String value2) -> {
            return value1.equals(value2);}),
        STRING_NOT_EQUAL("STRNEQ", (String value1, String value2) -> {
            return !value1.equals(value2);}),
        EQUAL("EQU", (String value1, String value2) ->{
            return new PosDouble(value1).compareTo(new PosDouble(value2)) == 0;}),
        NOT_EQUAL("NEQ", (String value1, String value2) ->{
            return new PosDouble(value1).compareTo(new PosDouble(value2)) != 0;}),
        LESS_THAN("LSS", (String value1, String value2) ->{
            return new PosDouble(value1).compareTo(new PosDouble(value2)) < 0;}),
        LESS_THAN_OR_EQUAL("LEQ", (String value1, String value2) ->{
            return new PosDouble(value1).compareTo(new PosDouble(value2)) <= 0;}),
        GREATER_THAN("GTR", (String value1, String value2) ->{
            return new PosDouble(value1).compareTo(new PosDouble(value2)) > 0;}),
        GREATER_THAN_OR_EQUAL("GEQ", (String value1, String value2) ->{
            return new PosDouble(value1).compareTo(new PosDouble(value2)) >= 0;});

        private String command;
        private ITwoParamCheckCondition operation;

        private TwoParamCondition(String command, ITwoParamCheckCondition operation){
            this.command = command;
            this.operation = operation;
        }
        public String getCommand() {
            return command;
        }
        public boolean check(String value1, String value2){
            return operation.check(value1, value2);
        }
    }

    /**
     * Both tests ask whether the second value lies between the first and third; with 1, 5 and 10
     * both hold, while with 1, 1 and 10 only BETWEEN_IN holds because the exclusive form drops the
     * endpoints.
     */
    private static enum ThreeParamCondition
    {
        BETWEEN_INCLUSIVE("BETWEEN_IN", (String value1, String value2, String value3) -> {
            double dVal1 = new PosDouble(value1).doubleValue();
            double dVal2 = new PosDouble(value2).doubleValue();
            double dVal3 = new PosDouble(value3).doubleValue();
            return(dVal2 >= dVal1 && dVal3 >= dVal2);}
        ),
        BETWEEN_EXCLUSIVE("BETWEEN_EX", (String value1, String value2, String value3) -> {
            double dVal1 = new PosDouble(value1).doubleValue();
            double dVal2 = new PosDouble(value2).doubleValue();
            double dVal3 = new PosDouble(value3).doubleValue();
            return(dVal2 > dVal1 && dVal3 > dVal2);
        });

        private String command;
        private IThreeParamCheckCondition operation;

        private ThreeParamCondition(String command, IThreeParamCheckCondition operation){
            this.command = command;
            this.operation = operation;
        }
        public String getCommand() {
            return command;
        }
        public boolean check(String value1, String value2, String value3){
            return operation.check(value1, value2, value3);
        }
    }

    /**
     * Each function returns one of its operands as the original text rather than a reformatted
     * number; on a tie the second operand is returned, e.g. MAX of "4.0" and "4.00" gives "4.00".
     */
    private static enum Function {
        MAX("MAX", (String value1, String value2) -> {
            double dVal1 = new PosDouble(value1).doubleValue();
            double dVal2 = new PosDouble(value2).doubleValue();
            if(dVal1 > dVal2)
                return value1;
            else
                return value2;
        }),
        MIN("MIN", (String value1, String value2) -> {
            double dVal1 = new PosDouble(value1).doubleValue();
            double dVal2 = new PosDouble(value2).doubleValue();
            if(dVal1 < dVal2)
                return value1;
            else
                return value2;
        });

        private String command;
        private ITemplateFunction function;

        private Function(String command, ITemplateFunction function){
            this.command = command;
            this.function = function;
        }

        public String getCommand() {
            return command;
        }

        public String evaluate(String value1, String value2){
            return function.evaluate(value1, value2);
        }
    }

    public TemplateParser(String templateContent){
        this.templateContent = templateContent;
    }

    public void replaceToken(String token, String replaceWith) {
        if(token == null || templateContent == null)
            return;

        String replacement;
        //Matches {TOKEN}, {TOKEN:<<number of chars>>}, {TOKEN:<<first char of UPPER, lower, STRIP>>}, {TOKEN:<<first char of UPPER, lower, STRIP>>:<<number of chars>>}, {TOKEN:<<number of chars>>:<<first char of UPPER, lower, STRIP>>}
        Pattern pattern = Pattern.compile("\\{" + token + "((:([0-9]*?))|(:([a-zA-Z]?)))*?\\}", Pattern.CASE_INSENSITIVE);
        Matcher matcher;
        // The matcher is rebuilt after each replacement so every pass sees the updated text; the
        // loop ends once no placeholder for this token remains.
        while((matcher = pattern.matcher(templateContent)).find()) {
            replacement = (replaceWith == null ? "" : replaceWith);

            //If there is a 5th group, then perform substitution
            if (matcher.group(5) != null) {
                // Only the first letter counts, ignoring case, so "u" and "Upper" both upper-case,
                // "s" turns every character into an underscore and any other letter leaves the
                // value unchanged.
                switch (matcher.group(5).toUpperCase().charAt(0)) {
                    case 'L':
                        replacement = replacement.toLowerCase();
                        break;
                    case 'S':
                        replacement = replacement.replaceAll(".", "_");
                        break;
                    case 'U':
                        replacement = replacement.toUpperCase();
                        break;
                    default:
                        break;
                }
            }

            //If there is a 3rd group, then limit length
            if (matcher.group(3) != null) {
                int length = PosUtils.intVal(matcher.group(3));
                // Truncation runs after the case change, so "{NAME:u:5}" with "Jacket Blue" yields
                // "JACKE"; a length of 0, or one not shorter than the value, leaves it whole.
                if (length > 0 && length < replacement.length()) {
                    replacement = replacement.substring(0, length);
                }
            }

            // Quoting keeps "$" and "\" in the value literal instead of being read as group
            // references.
            templateContent = matcher.replaceFirst(Matcher.quoteReplacement(replacement));
        }
    }

    private void processFunctions(){
        //Matches {FUNC:(<FUNC PARAM1>):(<FUNC PARAM2>)}
        for (Function function : Function.values()) {
            // Function operands are matched lazily, so each one stops at the first "):(" or ")}"
            // that follows it, e.g. "{MIN:(3.50):(2.00)}" becomes "2.00".
            Pattern pattern = generateOperatorPattern(function.getCommand(), 2, true);
            Matcher matcher;
            while((matcher = pattern.matcher(templateContent)).find()){
                String replacement = "" ;
                String value1 = StringUtils.nullToEmpty(matcher.group(1));
                String value2 = StringUtils.nullToEmpty(matcher.group(2));

                replacement = function.evaluate(value1, value2);

                templateContent = matcher.replaceFirst(Matcher.quoteReplacement(replacement));
            }
        }
    }

    public void processConditions(){
        // Functions run first so their results can serve as condition operands, e.g.
        // "{LSS:({MIN:(3):(7)}):(5):(LOW)}" resolves to "{LSS:(3):(5):(LOW)}" and then to "LOW".
        processFunctions();

        //Matches {CMD:(<VALUE1>):(<VALUE2>):(<CMD REPLACE IF TRUE>)}
        for(TwoParamCondition twoParamCondition: TwoParamCondition.values()){
            // Condition operands are matched greedily, so within one line each captured value
            // stretches as far as the later delimiters allow; since "." skips line breaks, a tag
            // must sit on a single line.
            Pattern pattern = generateOperatorPattern(twoParamCondition.getCommand(), 3, false);
            Matcher matcher;
            while((matcher = pattern.matcher(templateContent)).find()){
                String replacement = "" ;
                String value1 = StringUtils.nullToEmpty(matcher.group(1));
                String value2 = StringUtils.nullToEmpty(matcher.group(2));

                // A false test replaces the tag with an empty string, e.g. "{GTR:(2):(5):(SALE)}"
                // vanishes while "{LSS:(2):(5):(SALE)}" becomes "SALE".
                if(twoParamCondition.check(value1, value2))
                    replacement = StringUtils.nullToEmpty(matcher.group(3));

                templateContent = matcher.replaceFirst(Matcher.quoteReplacement(replacement));
            }
        }

        //Matches {CMD:(<VALUE1>):(<VALUE2>):(<VALUE3>):(<CMD REPLACE IF TRUE>)}
        for(ThreeParamCondition threeParamCondition: ThreeParamCondition.values()){
            // Three-operand tags run after all two-operand ones, so a two-operand result may
            // contain a BETWEEN tag that is then evaluated.
            Pattern pattern = generateOperatorPattern(threeParamCondition.getCommand(), 4, false);
            Matcher matcher;
            while((matcher = pattern.matcher(templateContent)).find()){
                String replacement = "" ;
                String value1 = StringUtils.nullToEmpty(matcher.group(1));
                String value2 = StringUtils.nullToEmpty(matcher.group(2));
                String value3 = StringUtils.nullToEmpty(matcher.group(3));

                if(threeParamCondition.check(value1, value2, value3))
                    replacement = StringUtils.nullToEmpty(matcher.group(4));

                templateContent = matcher.replaceFirst(Matcher.quoteReplacement(replacement));
            }
        }
    }

    /**
     * For ("MAX", 2, true) the pattern is "\{MAX:\((.*?)\):\((.*?)\)\}", matched ignoring case; a
     * name that is a suffix of another is not confused with it because the name must follow the
     * brace directly.
     */
    private Pattern generateOperatorPattern(String conditionName, int parameters, boolean lazyParameterMatch){
        StringBuilder patternText = new StringBuilder("\\{" + conditionName);
        for(int i = 0; i < parameters; i++){
            patternText.append(":\\((.*" + (lazyParameterMatch ? "?" : "") + ")\\)");
        }
        patternText.append("\\}");
        return Pattern.compile(patternText.toString(), Pattern.CASE_INSENSITIVE);
    }

    public void removeXMLTag(String tag, boolean emptyTagOnly) {
        if(tag == null || templateContent == null)
            return;
        Pattern pattern;
        if(!emptyTagOnly) {
            // The lazy body ends each match at the first closing tag, so successive same-named
            // elements are removed one at a time and the body may span lines.
            pattern = Pattern.compile("\\<" + tag + ">[\\s\\S]*?<\\/" + tag + ">", Pattern.MULTILINE);
        } else {
            // Only elements containing nothing or whitespace alone match here, so elements with
            // content survive.
            pattern = Pattern.compile("\\<" + tag + ">[\\s]*?<\\/" + tag + ">", Pattern.MULTILINE);
        }
        Matcher matcher;
        while((matcher = pattern.matcher(templateContent)).find()) {
            String replacement = "";
            templateContent = matcher.replaceFirst(Matcher.quoteReplacement(replacement));
        }
    }

    @Override
    public String toString() {
        return templateContent;
    }
}
