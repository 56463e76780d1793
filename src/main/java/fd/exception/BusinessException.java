package fd.exception;

/**
 * Business rule violation raised by application code; unchecked.
 */
public class BusinessException extends RuntimeException {

  public BusinessException(String msg) {
    super(msg);
  }

  public BusinessException(String msg, Throwable ex) {
    super(msg, ex);
  }
}
