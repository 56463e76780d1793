package fd.commons.exception;

/**
 * Unchecked base of the library's exceptions; the cause, if given, is kept.
 */
public class NestedRuntimeException extends RuntimeException {

	public NestedRuntimeException(String msg) {
		super(msg);
	}

	public NestedRuntimeException(String msg, Throwable ex) {
		super(msg, ex);
	}
}
