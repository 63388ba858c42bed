/*
 * Holds rel, type and href as private strings, with no accessors.
 */
package test.com.google.resting.vo;

public class Thumbnail {
    private String rel;
    private String type;
    private String href;
}
