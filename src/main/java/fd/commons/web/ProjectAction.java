/*
 * Subclass of WebCoreAction that gives the project its hooks. preProcess and postProcess do
 * nothing and return null. setViewRoot builds the JSP directory from the package of the runtime
 * class, found through getClass(), so each subclass gets its own directory. The version returned
 * by RuntimeParameter selects the layout.
 */
package fd.commons.web;

import fd.inner.RuntimeParameter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * 项目级自定义Action
 *
 * 这个类为项目组提供一个扩展点,用以添加通用验证等操作
 */
public class ProjectAction extends WebCoreAction {


	/**
	 * @see fd.commons.web.WebCoreAction#postProcess(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, org.apache.struts.action.ActionForward)
	 */
	protected ActionForward postProcess(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response,
			ActionForward forward) throws Exception {
		// No forward is supplied here.
		return null;
	}

	/**
	 * @see fd.commons.web.WebCoreAction#preProcess(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected ActionForward preProcess(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Returns null and does nothing else.
		return null;
	}

	protected String setViewRoot() {
		// The version is read on every call, not cached.
		int fdcoreversion = RuntimeParameter.getInstance().getCoreVersion();
		/*
		 * 12版以完整包路径作为jsp目录,11版只取包名的最后一段.
		 */
		if(fdcoreversion==12){
			// For a class in package a.b.web, version 12 gives "/WEB-INF/jsp/a/b/web" and version
			// 11 gives "/WEB-INF/jsp/web".
			Package pkgObj = this.getClass().getPackage();
			String pkgName = pkgObj.getName().replaceAll("\\.", "/");
			return "/WEB-INF/jsp/" + pkgName;
		}
		else if(fdcoreversion==11){
			// The last segment of the package name; a name without a dot is used whole.
			String pkg = this.getClass().getPackage().getName();
			return "/WEB-INF/jsp/" + pkg.substring(pkg.lastIndexOf('.') + 1);
		}
		else{
			// Any other version, such as 10 or 13, fails at once instead of guessing a path.
			throw new RuntimeException("unsupport vesion ["+fdcoreversion+"]!");
		}
	}
	
}
