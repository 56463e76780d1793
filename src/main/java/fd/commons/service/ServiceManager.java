/*
 * Base class for services. exception(e) logs e and keeps its message for getMessage, which returns
 * null before any exception and the latest message after one.
 */
package fd.commons.service;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 业务处理类的基类：exception(e)记录异常并保留其信息，Action中用getMessage()取出提示给用户
 */
public class ServiceManager {
	private static final Log logger = LogFactory.getLog(ServiceManager.class);

	private String message = null;

	protected void exception(Exception e) {
		logger.error("Exception", e);
		message = e.getMessage();
	}

	public String getMessage() {
		return message;
	}
}
