/*
 * Keeps one process-wide core version in an eagerly built singleton; it reads -1 until first set.
 */
package fd.inner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuntimeParameter  {

	private static final Log logger = LogFactory.getLog(RuntimeParameter.class);

	private int coreVersion = -1;

	private static final RuntimeParameter m_instance = new RuntimeParameter();

	private RuntimeParameter() {
		super();
	}

	public static RuntimeParameter getInstance() {
		return m_instance;
	}

	public int getCoreVersion(){
		return coreVersion;
	}

	private boolean isSet = false;

	public void setCoreVersion(String ver) {
		// Integer.parseInt runs first, so non-numeric text throws NumberFormatException before the
		// set-once check is reached.
		setCoreVersion(Integer.parseInt(ver));
	}

	// The core version may only be set once; later attempts are logged and ignored.
	public void setCoreVersion(int ver){
		if(isSet){
			logger.error("严重错误！有非正常使用本程序的代码存在！");
		}else{
			coreVersion = ver;
			isSet = true;
		}
	}
}
