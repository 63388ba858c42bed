/*
 * Wraps one public Standard; toString delegates to it and throws if it is null.
 */
package test.com.google.resting.vo;

public class Standards {
    public Standard standard;

    @Override
    public String toString() {
    	return this.standard.toString();
    }
}
