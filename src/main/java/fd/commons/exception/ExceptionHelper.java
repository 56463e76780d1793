/*
 * Builds one string from an exception's message followed by each stack frame, each on its own
 * line.
 */
package fd.commons.exception;

public class ExceptionHelper {
	public static String exceptionStack2String(Exception e) {
		StackTraceElement[] ste = e.getStackTrace();
		StringBuffer sb = new StringBuffer(48);
		sb.append(e.getMessage() + "\n");
		for (int i = 0; i < ste.length; i++) {
			sb.append(ste[i].toString() + "\n");
		}
		return sb.toString();
	}
}
