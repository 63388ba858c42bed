/*
 * Public-field value object with resource uri, text, canonical name and a Language.
 */
package test.com.google.resting.vo;

public class Concept {
    public String resource_uri;
    public String text;
    public String canonical_name;
    public Language language;
}
