/*
 * Unchecked exception carrying a message and, optionally, a cause.
 */
package fd.exception;

public class ActionNonCatchException extends RuntimeException {

  public ActionNonCatchException(String msg) {
    super(msg);
  }

  public ActionNonCatchException(String msg, Throwable ex) {
    super(msg, ex);
  }
}
