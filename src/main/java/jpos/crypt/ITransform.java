/*
 * One string-to-string step that StringTransform chains into named transformations.
 */
package jpos.crypt;

@FunctionalInterface
public interface ITransform {
	
	String transform(String value);
	
}
