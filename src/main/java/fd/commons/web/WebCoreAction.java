/*
 * Routes each Struts request to a public method of the concrete subclass, chosen from the servlet
 * path: /message/list.do invokes list(request, response) through cached reflection. Methods whose
 * name ends in "SDO" take an AJAX path, where they write the response themselves and the action
 * returns null. Other methods return an ActionResult, which callMethod turns into a forward or
 * redirect under the subclass's view root, with an optional rdpage override and separate error and
 * back pages. Subclass preProcess and postProcess hooks run around the call, and each hook can be
 * switched off per class or per URI. Exceptions from the target are logged, summarised in a
 * request attribute and rethrown, while helpers serialise values to XML or JSON and write them
 * with a GBK content type.
 */
package fd.commons.web;

import fd.commons.helper.StringHelper;
import fd.commons.jdbc.Result;
import fd.exception.ActionNonCatchException;
import fd.exception.AppSystemException;
import fd.exception.BusinessException;
import fd.inner.RuntimeParameter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Subclasses must implement preProcess and postProcess and override setViewRoot if they serve page
 * methods; one instance serves concurrent requests, so its only mutable state is the method cache.
 */
public abstract class WebCoreAction extends Action {

    private static final Log logger = LogFactory.getLog(WebCoreAction.class);
    /**
     * Message resource key under which saveError stores each error text.
     */
    private static final String ERROR_MESSAGE_KEY = "icyril.error";
    /**
     * Request attribute that carries the result's back URI to the error page.
     */
    private static final String ERRORPAGE_BACK_URI = "SN_G_ERRORPAGE_BACK_URI";
    /**
     * Name of the mapping forward preferred for ERROR results.
     */
    private static final String ERROR_FORWARD = "error";
    /**
     * Request attribute set to HTTP or AJAX just before the target runs, so code it calls can tell
     * the two paths apart.
     */
    public static final String ACCESS_TYPE_SNID = "G_FD_AccessType";
    public static final String ACCESS_TYPE_HTTP = "HTTP";
    public static final String ACCESS_TYPE_AJAX = "AJAX";
    /**
     * Request attribute holding a prefixed failure summary when the target or the dispatch fails.
     */
    public static final String AJAX_EXCEPTION_MSGID = "G_FD_EXPMSG";

    /**
     * Runtime class of the concrete subclass, so method lookups find the public methods it
     * declares or inherits.
     */
    protected Class clazz = this.getClass();
    // 方法名到反射方法的缓存
    protected HashMap methods = new HashMap();
    /**
     * Exact parameter signature every dispatched method must have.
     */
    protected Class[] types = new Class[] {
        HttpServletRequest.class, HttpServletResponse.class
    };

   /**
     * Dispatches to the method named by the last segment of the servlet path
     * (e.g. viewProductDetail.do => viewProductDetail). The names <code>execute</code>
     * and <code>perform</code> are rejected.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                 HttpServletResponse response) throws Exception {
        // The last path segment without its extension becomes the method name, and callMethod
        // performs the whole dispatch.
        String actionMethodName = getActionMethod(request);
        // Only these two names are refused here; any other name goes to the reflective lookup.
        if ("execute".equals(actionMethodName) || "perform".equals(actionMethodName)) {
            String message = (new StringBuffer()).append(mapping.getPath()).append(
                ", execute/perform 不能作为方法名！").toString();
            throw new ServletException(message);
        } else {
            return callMethod(mapping, form, request, response, actionMethodName);
        }
    }

    /**
     * Called when no method name could be determined. By default an error is raised;
     * subclasses may override this to choose a default method.
     */
    protected ActionForward unspecified(ActionMapping mapping, ActionForm form,
                                        HttpServletRequest request, HttpServletResponse response)
                                        throws Exception {
        String message = (new StringBuffer()).append(mapping.getPath()).append(", 未定义的Action！").
            toString();
        throw new ServletException(message);
    }

   /**
     * A 'strategy' method that is called to execute the desired method.
     */
    protected ActionForward callMethod(ActionMapping mapping, ActionForm form,
                                       HttpServletRequest request, HttpServletResponse response,
                                       String name) throws Exception {
        // getActionMethod as shown never returns null, so this branch is reached only when a
        // subclass overrides it to return null.
        if (name == null) {
            return unspecified(mapping, form, request, response);
        } else {
            Method method = null;
            ActionForward forward = null;
            try {
                // A missing method is logged with the mapping path and rethrown unchanged, before
                // any hook has run.
                method = getMethod(name);
            } catch (NoSuchMethodException e) {
                logger.error((new StringBuffer()).append(mapping.getPath()).
                             append(", 找不到方法：").append(name).toString(), e);
                throw e;
            }

            try {
                Object[] args = new Object[] {
                    request, response
                };
                // The servlet path, e.g. /message/list.do, feeds the per-URI hook switches and the
                // view-root check below.
                String actionUrl = request.getServletPath();
                // Pre-processing is skipped when either the class-wide or the URI-specific switch
                // returns true; post-processing is decided the same way at the end.
                boolean disablePreProcess = disablePreProcess();
                boolean disablePostProcess = disablePostProcess();
                boolean disableUriPreProcess = disablePreProcess(actionUrl);
                boolean disableUriPostProcess = disablePostProcess(actionUrl);

                if(!disablePreProcess && !disableUriPreProcess){
                    forward =
                        preProcess(mapping, form, request, response);
                    // A non-null forward from preProcess ends the request before the target method
                    // runs, for AJAX and page methods alike.
                    if (forward != null){
                        return forward;
                    }
                }

                // For names such as saveUserSDO the target's return value is ignored and null is
                // returned so Struts does not forward; this early return also skips postProcess.
                if(name.endsWith("SDO")){
                    //AJAX支持操作
                    request.setCharacterEncoding("UTF-8");
                    // Headers are set before the target runs, so they are in place before it
                    // starts writing the body.
                    response.setHeader("Cache-Control","no-cache");
                    response.setHeader("Cache-Control","no-store");
                    response.setHeader("Pragma","no-cache");
                    response.setDateHeader ("Expires", 0);

                    request.setAttribute(ACCESS_TYPE_SNID, ACCESS_TYPE_AJAX);
                    method.invoke(this, args);
                    return null;
                }else{
                    //非AJAX支持操作
                    String viewRoot = setViewRoot();

                    // setViewRoot defaults to null, so any subclass serving page methods must
                    // override it.
                    if(viewRoot==null){
                        throw new ServletException("missing setViewRoot() method in your action!");
                    }
                    // Normalising to a trailing slash lets viewRoot + name + ".jsp" and the prefix
                    // checks build paths like /WEB-INF/jsp/message/list.jsp.
                    if(viewRoot.charAt(viewRoot.length()-1) != '/'){
                        viewRoot=viewRoot+"/";
                    }

                    int fdcoreversion = RuntimeParameter.getInstance().getCoreVersion();
                    //核心标准版本为1.2时，对URI格式进行验证
                    if(fdcoreversion==12)
                    {
                        //为了检查程序的编写逻辑是否合规范，这里增加对URI的检查
                        String uri = new StringBuffer("/WEB-INF/jsp").append(actionUrl).toString();

                            // Example: with view root /WEB-INF/jsp/message/, the path
                            // /message/list.do gives /WEB-INF/jsp/message/list.do and passes,
                            // while /order/list.do fails.
                            if(!uri.startsWith(viewRoot)){
                                throw new ServletException("URI must equals action class's package name!");
                            }
                    }

                    request.setAttribute(ACCESS_TYPE_SNID, ACCESS_TYPE_HTTP);
                    // A page method must return an ActionResult or null; any other return value
                    // fails this cast and reaches the ClassCastException handler below.
                    ActionResult ar = (ActionResult)method.invoke(this, args);

                    // A null result is replaced by a fresh ActionResult, whose defaults then
                    // decide the forward mode and result type.
                    if(ar==null) ar = new ActionResult();

                    // Cache-suppressing headers are sent only for redirects.
                    boolean isRedirect = !ar.isForward();
                    if(isRedirect){
                        //禁止浏览器记录重定向的请求
                        response.setHeader("Cache-Control","no-cache");
                        response.setHeader("Cache-Control","no-store");
                        response.setDateHeader ("Expires", 0);
                        response.setHeader("Pragma","no-cache");
                    }

                    if(ar.getResultType()==ActionResult.SUCCESS){
                        // An rdpage parameter longer than four characters after trimming overrides
                        // the result's target page; shorter values fall through to the result's
                        // own URI.
                        String rdpage = request.getParameter("rdpage");
                        if(rdpage!=null && rdpage.trim().length()>4){
                            // A relative rdpage is resolved against the view root, e.g. detail.jsp
                            // becomes /WEB-INF/jsp/message/detail.jsp; an absolute one must
                            // already lie under the view root to pass the next check.
                            if (rdpage.charAt(0) != '/') rdpage = viewRoot + rdpage;

                            if(!isUnderViewRoot(rdpage, viewRoot)) throw new ServletException("rdpage must be located under the view root");

                            // Pages under /WEB-INF/ can only be reached by a server-side forward,
                            // so a redirect to one is refused.
                            if(isRedirect && rdpage.startsWith("/WEB-INF/")) throw new ServletException("can not redirect /WEB-INF/ folder");

                            forward = new ActionForward(rdpage,isRedirect);
                        }else{
                            String forwardUri=ar.getForwardUri();

                            // Without an explicit forward URI, the page is viewRoot + method name
                            // + ".jsp", e.g. /WEB-INF/jsp/message/list.jsp for list; an explicit
                            // URI is used as given.
                            if(ar.getForwardUri()==null) forwardUri=viewRoot+name+".jsp";

                            if(isRedirect && forwardUri.startsWith("/WEB-INF/")) throw new ServletException("can not redirect /WEB-INF/ folder");

                            forward = new ActionForward(forwardUri,isRedirect);
                        }
                    }else if(ar.getResultType()==ActionResult.ERROR){

                        // The tip message becomes a global Struts error, and the back URI goes
                        // into a request attribute for the error page.
                        saveError(mapping, request, ar.getTipMessage());
                        request.setAttribute(ERRORPAGE_BACK_URI, ar.getErrorpage_back_uri());

                        // The mapping's "error" forward is used first; the default page under the
                        // view root applies only when the mapping has none.
                        forward = mapping.findForward(ERROR_FORWARD);
                        if (forward == null) {
                            //使用默认的错误页面
                            forward = new ActionForward(viewRoot+"commons/error.jsp");
                        }
                    }else if(ar.getResultType()==ActionResult.BACK){
                        //保存错误信息并返回原页面
                        saveError(mapping, request, ar.getTipMessage());

                        // The back page must be non-empty because its first character is read; a
                        // relative one is resolved against the view root, and it keeps the
                        // result's forward or redirect mode.
                        String backPage = ar.getBackPage();
                        if (backPage.charAt(0) != '/') backPage = viewRoot + backPage;

                        forward = new ActionForward(backPage, isRedirect);
                    }else{
                        // Any result type other than SUCCESS, ERROR or BACK aborts the request.
                        throw new ServletException(new StringBuffer().
                                                   append("Unsupport Action Result Type[").
                                                   append(ar.getResultType()).
                                                   append("]. This's evil!").toString());
                    }
                }

                // postProcess receives the forward computed above and may replace it; a null
                // return keeps the original.
                if(disablePostProcess || disableUriPostProcess) return  forward;
                ActionForward postForward = postProcess(mapping, form, request, response, forward);
                if(postForward==null) return forward;
                else return postForward;
            } catch (ClassCastException e) {
                // Reached, for example, when a page method returns an object that is not an
                // ActionResult; the failure is logged, summarised with an "Error:" prefix and
                // rethrown.
                logger.error((new StringBuffer()).append(mapping.getPath()).
                             append(", ClassCastException. name=").
                             append(name).toString(), e);
                //在request中记录下操作失败的原因，供其它程序模块使用
                request.setAttribute(AJAX_EXCEPTION_MSGID, (new StringBuffer()).append("Error:").append(trimmedMessage(e)).toString());
                throw e;
            } catch (IllegalAccessException e) {
                logger.error((new StringBuffer()).append(mapping.getPath()).
                             append(", IllegalAccessException. name=").
                             append(name).toString(), e);
                //在request中记录下操作失败的原因，供其它程序模块使用
                request.setAttribute(AJAX_EXCEPTION_MSGID, (new StringBuffer()).append("Error:").append(trimmedMessage(e)).toString());
                throw e;
            } catch (InvocationTargetException e) {
                // Exceptions thrown inside the target arrive wrapped; the cause picks the log
                // level and the summary prefix (ASE:, BE: or Error:), and the cause itself is
                // rethrown rather than the wrapper.
                Throwable t = e.getTargetException();
                //在request中记录下操作失败的原因，供其它程序模块使用
                if (t instanceof AppSystemException) {
                    logger.error("AppSystemException", t);
                    request.setAttribute(AJAX_EXCEPTION_MSGID, (new StringBuffer()).append("ASE:").append(trimmedMessage(t)).toString());
                    throw (Exception)t;
                }else if(t instanceof BusinessException) {
                    // Business exceptions are logged only at debug level, unlike system and
                    // unknown exceptions, which are logged as errors.
                    if(logger.isDebugEnabled()){
                        logger.debug("BusinessException", t);
                    }
                    request.setAttribute(AJAX_EXCEPTION_MSGID, (new StringBuffer()).append("BE:").append(trimmedMessage(t)).toString());
                    throw (Exception)t;
                }else if(t instanceof ActionNonCatchException) {
                    if(logger.isDebugEnabled()){
                        logger.debug("ActionNonCatchException", t);
                    }
                    // For this type a fixed text is stored instead of the exception's message.
                    request.setAttribute(AJAX_EXCEPTION_MSGID, "ActionNonCatchException类型的异常，不能需要获取异常信息！");
                    throw (ActionNonCatchException)t;
                }else if(t instanceof Exception){
                    logger.error("Unkown Exception", t);
                    request.setAttribute(AJAX_EXCEPTION_MSGID, (new StringBuffer()).append("Error:").append(trimmedMessage(t)).toString());
                    throw (Exception)t;
                }else{
                    // A throwable that is not an Exception, such as an Error, is logged and
                    // rethrown wrapped in a ServletException.
                    logger.error((new StringBuffer()).append(mapping.getPath()).
                             append(", InvocationTargetException on method : ").
                             append(name).toString(), t);
                    request.setAttribute(AJAX_EXCEPTION_MSGID, (new StringBuffer()).append("Error:").append(trimmedMessage(t)).toString());
                    throw new ServletException(t);
                }
            }
        }
    }

    // 判断页面路径（不含查询串）是否位于视图根目录之下
    private boolean isUnderViewRoot(String page, String viewRoot) {
        // The query string and fragment are cut off first, whichever comes earlier, so
        // /WEB-INF/jsp/m/a.jsp?x=1#y is checked as /WEB-INF/jsp/m/a.jsp.
        int end = page.length();
        int q = page.indexOf('?');
        if (q >= 0) end = q;
        int h = page.indexOf('#');
        if (h >= 0 && h < end) end = h;
        String path = page.substring(0, end);
        String lower = path.toLowerCase();
        // Any backslash, doubled slash or colon, or a percent-encoded dot, slash or backslash in
        // either letter case, rejects the page outright.
        if (path.indexOf('\\') >= 0 || path.indexOf("//") >= 0 || path.indexOf(':') >= 0
                || lower.indexOf("%2e") >= 0 || lower.indexOf("%2f") >= 0 || lower.indexOf("%5c") >= 0) {
            return false;
        }
        // Each segment is checked with any ;parameter suffix removed, so "..;x" counts as ".." and
        // rejects the page.
        String[] segments = path.split("/");
        for (int i = 0; i < segments.length; i++) {
            String seg = segments[i];
            int sc = seg.indexOf(';');
            if (sc >= 0) seg = seg.substring(0, sc);
            if (".".equals(seg) || "..".equals(seg)) return false;
        }
        // A plain prefix test decides only after these checks; because the view root ends with
        // '/', /WEB-INF/jsp/messageX/a.jsp does not match /WEB-INF/jsp/message/.
        return path.startsWith(viewRoot);
    }

    // 异常信息为null时返回空串
    private String trimmedMessage(Throwable t) {
        // A null message becomes an empty string, so a summary reads "Error:" rather than
        // "Error:null".
        String msg = t.getMessage();
        return msg == null ? "" : msg.trim();
    }

   /**
     * Return the method matching the specified name
     */
    protected Method getMethod(String name) throws NoSuchMethodException {
        // The plain HashMap is shared by concurrent requests, so access is synchronized; the first
        // call for a name does the reflective lookup and later calls reuse the cached Method.
        synchronized (methods) {
            Method method = (Method) methods.get(name);
            if (method == null) {
                // Class.getMethod finds only public methods, including inherited ones, whose
                // parameter types are exactly (request, response).
                method = clazz.getMethod(name, types);
                methods.put(name, method);
            }
            return method;
        }
    }

    /**
     * Gets the action method name: the last segment of the servlet path without its extension,
     * e.g. /message/list.do => list.
     */
    protected String getActionMethod(HttpServletRequest request) {
        String uri = request.getServletPath();
        // Takes the text between the last '/' and the last '.', so /a/b.c.do yields b.c; the path
        // must contain a '.' after its last '/'.
        String lastPart = uri.substring(uri.lastIndexOf('/') + 1, uri.lastIndexOf('.'));
        return lastPart;
    }

    /**
     * Runs before the target unless disabled; a non-null return is used as the response, and the
     * target is then skipped.
     */
    protected abstract ActionForward preProcess(ActionMapping mapping, ActionForm form,
                                                HttpServletRequest request,
                                                HttpServletResponse response) throws Exception;

    /**
     * Runs after a page method with the computed forward, and a null return keeps that forward; it
     * is not called for SDO methods.
     */
    protected abstract ActionForward postProcess(ActionMapping mapping, ActionForm form,
                                                 HttpServletRequest request,
                                                 HttpServletResponse response,
                                                 ActionForward forward) throws Exception;

    /**
     * All four switches default to false; the class-wide ones turn a hook off for every method,
     * and the URI variants receive the servlet path to decide per request.
     */
    protected boolean disablePreProcess() throws Exception {
        return false;
    }

    protected boolean disablePreProcess(String uri) throws Exception {
        return false;
    }

    protected boolean disablePostProcess() throws Exception {
        return false;
    }

    protected boolean disablePostProcess(String uri) throws Exception {
        return false;
    }

    /**
     * Subclasses return the JSP directory for their page methods; with this null default, page
     * requests fail.
     */
    protected String setViewRoot() {
        return null;
    }

    protected void saveError(ActionMapping mapping, HttpServletRequest request, String msg) {
        ActionMessages ams = new ActionMessages();
        // A null message is replaced by a placeholder, so the error entry always carries text.
        if(msg==null) msg="mising error message info!";
        ams.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(ERROR_MESSAGE_KEY, msg));
        // Struts saveErrors stores the messages in the request for the error or back page to
        // display.
        saveErrors(request, ams);
    }
    
     /**
     * Returns the current URI.
     */
    protected String getURI(HttpServletRequest request) {
        return request.getServletPath();
    }

    protected void copyObject(Object source, Object dest) {
        try {
            // BeanUtils takes the destination first and copies matching properties from source
            // onto dest; checked reflection failures are rethrown unchecked.
            BeanUtils.copyProperties(dest, source);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
  
    protected void removeFormBean(ActionMapping mapping, HttpServletRequest request) {
        // Any scope other than "request" is treated as session, and getSession() creates a session
        // if none exists.
        if (mapping.getAttribute() != null) {
            if ("request".equals(mapping.getScope())) {
                request.removeAttribute(mapping.getAttribute());
            } else {
                request.getSession().removeAttribute(mapping.getAttribute());
            }
        }
    }

     /**
     * 将JSP参数按XML的格式进行组织
     *
     * @param paramName String
     * @param paramValue Object
     * @return String
     */
    protected String setAJAXData(String paramName,
                                     Object paramValue){
        // A null value gives an empty node.
        if(paramValue == null) paramValue = "";
        // Since a null value was already replaced by "", getClass here cannot fail.
        if(logger.isDebugEnabled()){
            logger.debug((new StringBuffer()).append("current parameter is : ").
                    append(paramValue.getClass().getName()).toString());
        }

        if(paramValue instanceof String){
            String param = String.class.cast(paramValue);
            if(param==null) param = "";
            // A String becomes <name>text</name>, with '&', '<' and '>' escaped. A Result becomes
            // its toXML output wrapped the same way.
            return genXmlNode(paramName, StringHelper.escapeXml(param));
        }else if(paramValue instanceof Result){
            Result param = Result.class.cast(paramValue);
            if(param==null) return genXmlNode(paramName, "");
            return genXmlNode(paramName, param.toXML());
        }else{
            // Only String and Result values are accepted; any other type raises
            // IllegalArgumentException.
            throw new IllegalArgumentException((new StringBuffer()).
                                               append("Unsupport parameter type in request! =").
                                               append(paramValue.getClass().getName()).toString());
        }
    }
    
    /**
     * 将JSP参数按JSON的格式进行组织
     *
     * @param json JSONObject
     * @param paramName String
     * @param paramValue Object
     */
    protected void setAJAXData(JSONObject json, String paramName, Object paramValue){
        // A null value is stored as an empty string.
        if(paramValue == null) paramValue = "";
        // Numbers (BigDecimal, Long, Integer) are stored as their toString text, e.g. Long 42
        // becomes "42", so clients receive them as strings.
        if(paramValue instanceof String){//String
            String param = String.class.cast(paramValue);
            if(param==null) param = "";
            json.put(paramName, param);
        }else if(paramValue instanceof BigDecimal){//BigDecimal
            String param = "";
            if(paramValue!=null) param = paramValue.toString();
            json.put(paramName, param);
        }else if(paramValue instanceof Long){//Long
            String param = "";
            if(paramValue!=null) param = paramValue.toString();
            json.put(paramName, param);
        }else if(paramValue instanceof Integer){//Integer
            String param = "";
            if(paramValue!=null) param = paramValue.toString();
            json.put(paramName, param);
        }else if(paramValue instanceof List){//resultList
          
          // JSONObject.fromObject converts each list element into one array entry, so the elements
          // must be beans or maps.
          List param = List.class.cast(paramValue);
          if(param==null) json.put(paramName, "");
          else{
              JSONArray result = new JSONArray();
              for(int i=0; i<param.size();i++){
            	  JSONObject jsonRow = JSONObject.fromObject(param.get(i));
            	  result.add(jsonRow);
              }
              json.put(paramName, result);
          }
       }else if(paramValue instanceof Result){//resultSet
           // Rows come from Result.toList and are converted like list elements; a second key,
           // paramName + "ColumnNames", holds the column names, e.g. "users" and
           // "usersColumnNames".
           Result param = Result.class.cast(paramValue);
           if(param==null) json.put(paramName, "");
           else{
               JSONArray result = new JSONArray();
               for(int i=0; i<param.getRowCount();i++){
             	  JSONObject jsonRow = JSONObject.fromObject(param.toList().get(i));//only 1 dimension map.
             	  result.add(jsonRow);
               }
               json.put(paramName, result);
           }
           //resultset column names
           JSONArray jsonCols = JSONArray.fromObject(param.getColumnsName());
           json.put(paramName + "ColumnNames", jsonCols);
       }else{
          // Any other type, such as Double or Date, is rejected.
          throw new IllegalArgumentException((new StringBuffer()).append("Unsupport parameter type in request! =").append(paramValue.getClass().getName()).toString());
      }
  }
   
    protected String getJSONData(Result rs){
	   // Converts the result to its row list and serialises that as a JSON array string.
	   return this.getJSONData(rs.toList());
    }
    
    protected  String getJSONData(List list){
        // A null list yields an empty string, whereas an empty list yields "[]".
        if(list==null) return "";
        else{
            JSONArray result = new JSONArray();
            for(int i=0; i<list.size();i++){
          	  JSONObject jsonRow = JSONObject.fromObject(list.get(i));
          	  result.add(jsonRow);
            }
            return result.toString();
        }
     }
      
    private String genXmlNode(String nodeName, String nodeText){
        // Neither the name nor the text is escaped here, so callers pass text that is already
        // escaped.
        return (new StringBuffer()).append("<").append(nodeName).append(">").
                append(nodeText).append("</").append(nodeName).append(">").
        toString();
    }

    protected void renderText(HttpServletResponse response, String text) {
        try{
            // Each render helper sets a GBK content type before writing; an IOException is only
            // logged, so the caller is not told that the write failed.
            response.setContentType("text/plain;charset=GBK"); 
            response.getWriter().write(text);
        }catch(IOException e){
            logger.error("IOException", e);
        }
    }
    
    protected void renderText(HttpServletResponse response, JSONObject json) {
        try{
            response.setContentType("text/plain;charset=GBK"); 
            // print writes the JSONObject in its toString form.
            response.getWriter().print(json);
        }catch(IOException e){
            logger.error("IOException", e);
        }
    }
    
    protected void renderHtml(HttpServletResponse response, String text) {
        try{
            response.setContentType("text/html;charset=GBK"); 
            response.getWriter().write(text);
        }catch(IOException e){
            logger.error("IOException", e);
        }
    }
    
     protected void renderXML(HttpServletResponse response, String text) {
         try{
             response.setContentType("text/xml;charset=GBK"); 
             response.getWriter().write(text);
         }catch(IOException e){
             logger.error("IOException", e);
         }
     }
     
     protected void render(HttpServletResponse response, AjaxResult result){
    	  throw new RuntimeException("本函数未完成！");
     }
}
