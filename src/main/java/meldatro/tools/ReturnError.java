package meldatro.tools;

/**
 * Result of an operation: error 0 means no error, else message tells why.
 */
public class ReturnError {

	public int error;
	public String message;

	public ReturnError() {
		this(0, "");
	}

	public ReturnError(int error, String message) {
		this.error = error;
		this.message = message;
	}
}
