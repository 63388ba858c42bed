/*
 * Declares an empty public class: no fields, constructors or methods.
 */
package test.com.google.resting.vo;

public class OFCollection {
}
