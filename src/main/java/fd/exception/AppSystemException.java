package fd.exception;

/**
 * System failure raised by application code; unchecked.
 */
public class AppSystemException extends RuntimeException {

  public AppSystemException(String msg) {
    super(msg);
  }

  public AppSystemException(String msg, Throwable ex) {
    super(msg, ex);
  }
}
