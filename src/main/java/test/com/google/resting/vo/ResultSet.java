/*
 * Holds five private string fields and a Result, with accessors for the Result only; toString
 * delegates to Result, so it throws NullPointerException while Result is still null.
 */
package test.com.google.resting.vo;

public class ResultSet {
    private String Error;
    private String ErrorMessage;
    private String Found;
    private String Locale;
    private String Quality;
	private Result Result;

	public void setResult(Result Result) { 
		this.Result = Result;
	}

	public Result getResult() { 
		return this.Result;
	}

	@Override
	public String toString() {
		return this.Result.toString();
	}
}
