/*
 * A sample ProjectAction whose public methods each take the request and response and end in a
 * different way: returning null, forwarding to a fixed page or to one the request names, carrying
 * a message, throwing, or rendering a body directly. Every method that shows data draws it from
 * fruit(), a one-row table. preProcess and postProcess return a forward only when a given query
 * parameter is present, and disablePreProcess singles out URIs under /demo/open.
 */
package fd.commons.web.demo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import fd.commons.jdbc.Result;
import fd.commons.web.ActionResult;
import fd.commons.web.ProjectAction;
import fd.exception.AppSystemException;
import fd.exception.BusinessException;

/** An action as a project writes one; its view root is /WEB-INF/jsp/demo/ under core version 11. */
public class DemoAction extends ProjectAction {

    /**
     * Builds a fresh one-row Result, id 1 and name apple, on each call; list and the three SDO
     * methods all use it, so every view of the demo data shows that single row.
     */
    static Result fruit() {
        List rows = new ArrayList();
        Map row = new HashMap();
        row.put("id", new Integer(1));
        row.put("name", "apple");
        rows.add(row);
        return new Result(rows);
    }

    public ActionResult list(HttpServletRequest request, HttpServletResponse response) {
        // The rows go into request attribute fruit, and null is returned, so no forward or message
        // is set by this method.
        request.setAttribute("fruit", fruit());
        return null;
    }

    public ActionResult open(HttpServletRequest request, HttpServletResponse response) {
        return null;
    }

    public ActionResult show(HttpServletRequest request, HttpServletResponse response) {
        ActionResult ar = new ActionResult();
        ar.setForwardUri("/WEB-INF/jsp/demo/detail.jsp");
        return ar;
    }

    public ActionResult go(HttpServletRequest request, HttpServletResponse response) {
        ActionResult ar = new ActionResult();
        // The forward target is whatever the to parameter holds, null when it is absent, passed
        // with false to the two-argument setForwardUri.
        ar.setForwardUri(request.getParameter("to"), false);
        return ar;
    }

    public ActionResult fail(HttpServletRequest request, HttpServletResponse response) {
        // Uses the constructor that takes a message instead of setting a forward URI, unlike show
        // and go.
        return new ActionResult("库存不足");
    }

    public ActionResult back(HttpServletRequest request, HttpServletResponse response) {
        ActionResult ar = new ActionResult();
        ar.setBACK("form.jsp", "名称不能为空");
        return ar;
    }

    public ActionResult boom(HttpServletRequest request, HttpServletResponse response) {
        String kind = request.getParameter("kind");
        // The exception depends on kind: system gives AppSystemException, business gives
        // BusinessException, and any other value or none gives IllegalStateException, so this
        // method never returns normally.
        if ("system".equals(kind)) throw new AppSystemException("数据库不可用");
        if ("business".equals(kind)) throw new BusinessException("余额不足");
        throw new IllegalStateException("unexpected");
    }

    public void dataSDO(HttpServletRequest request, HttpServletResponse response) {
        JSONObject json = new JSONObject();
        // dataSDO fills its own JSON object with a title and the rows and renders it as text;
        // xmlSDO and htmlSDO instead pass fruit() to the one-argument setAJAXData and getJSONData
        // and render what those return.
        setAJAXData(json, "title", "fruit");
        setAJAXData(json, "rows", fruit());
        renderText(response, json);
    }

    public void xmlSDO(HttpServletRequest request, HttpServletResponse response) {
        renderXML(response, setAJAXData("rows", fruit()));
    }

    public void htmlSDO(HttpServletRequest request, HttpServletResponse response) {
        renderHtml(response, getJSONData(fruit()));
    }

    protected ActionForward preProcess(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // A deny parameter of any value, even an empty one from ?deny=, gives a forward to
        // /login.jsp; without it the hook returns null.
        return request.getParameter("deny") != null ? new ActionForward("/login.jsp") : null;
    }

    protected ActionForward postProcess(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response, ActionForward forward) throws Exception {
        // Likewise any wrap parameter gives /wrapped.jsp; the forward argument passed in is not
        // read.
        return request.getParameter("wrap") != null ? new ActionForward("/wrapped.jsp") : null;
    }

    protected boolean disablePreProcess(String uri) {
        // A prefix match, so /demo/open.do returns true, and so would any longer URI such as
        // /demo/openAll.do.
        return uri.startsWith("/demo/open");
    }
}
