/*
 * Holds name, uri and email in private fields, with no accessors.
 */
package test.com.google.resting.vo;

public class Author {
    private String name;
    private String uri;
    private String email;

}
