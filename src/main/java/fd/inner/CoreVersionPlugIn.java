/*
 * A Struts plug-in that copies the coreVersion from its set-property entry in struts-config.xml
 * into RuntimeParameter when the module starts. Struts sets the property before it calls init.
 */
package fd.inner;

import javax.servlet.ServletException;

import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.PlugIn;
import org.apache.struts.config.ModuleConfig;

/**
 * 应用启动时设置核心版本，在struts-config.xml中配置：
 * &lt;plug-in className="fd.inner.CoreVersionPlugIn"&gt;
 *   &lt;set-property property="coreVersion" value="11"/&gt;
 * &lt;/plug-in&gt;
 */
public class CoreVersionPlugIn implements PlugIn {

	private String coreVersion = null;

	public void setCoreVersion(String coreVersion) {
		this.coreVersion = coreVersion;
	}

	public void init(ActionServlet servlet, ModuleConfig config) throws ServletException {
		// Without a set-property entry, null is passed on.
		RuntimeParameter.getInstance().setCoreVersion(coreVersion);
	}

	public void destroy() {
	}
}
