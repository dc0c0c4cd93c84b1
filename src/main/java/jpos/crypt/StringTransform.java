/*
 * Pairs a name with an ordered list of string operations and applies them in sequence, each taking
 * the previous output. The static factories build regex-replace, keep-first and keep-last
 * character operations.
 */
package jpos.crypt;

public class StringTransform {

	public static final StringTransform NO_TRANSFORMATION = new StringTransform("N/A");

	private String name;
	private ITransform[] operations;

	public String getName() {
		return name;
	}

	public ITransform[] getOperations() {
		return operations;
	}

	/**
	 * A null operations array becomes empty, so transform then returns its input unchanged, as
	 * NO_TRANSFORMATION does.
	 */
	public StringTransform(String name, ITransform... operations) {
		this.name = name;
		this.operations = operations != null ? operations : new ITransform[0];
	}

	public String transform(String value) {
		for (ITransform operation : operations) {
			if (operation != null)
				value = operation.transform(value);
		}
		return value;
	}

	public static ITransform createRegexReplaceOperation(String regex, String replacement) {
		return (String value) -> value.replaceAll(regex, replacement);
	}

	public static ITransform createFirstXCharactersOperation(int numCharacters) {
		return (String value) -> value.substring(0, Math.min(numCharacters, value.length()));
	}
	
	public static ITransform createLastXCharactersOperation(int numCharacters) {
		// Keeps at most the last numCharacters: with 8, a 12-character value keeps its last 8, and
		// a 5-character one stays whole.
		return (String value) -> value.substring(Math.max(value.length() - numCharacters, 0), value.length());
	}
}
