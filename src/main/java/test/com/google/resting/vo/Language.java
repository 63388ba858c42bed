/*
 * Carries a single public string id, referenced by Concept's language field.
 */
package test.com.google.resting.vo;

public class Language {
    public String id;
}
