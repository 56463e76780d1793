/*
 * Drives DemoAction, and once ShopAction, through execute with a mocked servlet request and
 * response, under core version 11 set in start. run stubs the servlet path and any name/value
 * parameters, gives the response a PrintWriter on the shared StringWriter, sets an empty module
 * config on the mapping and calls execute; assertRefused checks a thrown message, and savedError
 * reads the error stored under the Struts error key. The tests cover dispatch by the last path
 * segment, view-root forwards, redirects, rdpage overrides, error and back pages, Ajax SDO output,
 * exception messages and pre- and post-processing.
 */
package fd.commons.web;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.config.impl.ModuleConfigImpl;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

import fd.commons.web.demo.DemoAction;
import fd.inner.CoreVersionPlugIn;
import fd.inner.RuntimeParameter;
import shop.ShopAction;

/** WebCoreAction as Struts calls it, under core version 11 set by the PlugIn. */
public class WebCoreActionTest {
    /**
     * Fresh mocks for each test instance; some tests replace request to reset its recorded calls.
     */
    HttpServletRequest request = mock(HttpServletRequest.class);
    HttpServletResponse response = mock(HttpServletResponse.class);
    StringWriter out = new StringWriter();
    ActionMapping mapping = new ActionMapping();
    {
        // The wildcard path used by the tests that go through run.
        mapping.setPath("/demo/*");
    }

    static void startWithCoreVersion(String version) throws Exception {
        CoreVersionPlugIn plugIn = new CoreVersionPlugIn();
        plugIn.setCoreVersion(version);
        // Calling init with nulls is enough for the plugin to record the core version in
        // RuntimeParameter.
        plugIn.init(null, null);
    }

    @BeforeClass
    public static void start() throws Exception {
        startWithCoreVersion("11");
        assertEquals(11, RuntimeParameter.getInstance().getCoreVersion());
    }

    ActionForward run(String path, String[] params) throws Exception {
        when(request.getServletPath()).thenReturn(path);
        // params alternates name and value, so its length must be even; {"to", "/demo/list.do"}
        // stubs one parameter.
        for (int i = 0; i < params.length; i += 2) {
            when(request.getParameter(params[i])).thenReturn(params[i + 1]);
        }
        // All runs write to the same out buffer, so tests clear it between calls.
        when(response.getWriter()).thenReturn(new PrintWriter(out));
        // Set on each run, so it also applies to a mapping that a test has replaced.
        mapping.setModuleConfig(new ModuleConfigImpl(""));
        return new DemoAction().execute(mapping, null, request, response);
    }

    void assertRefused(String path, String[] params, String message) {
        try {
            run(path, params);
            fail();
        } catch (Exception e) {
            // Any exception type passes as long as its message matches.
            assertEquals(message, e.getMessage());
        }
    }

    String savedError() {
        ArgumentCaptor messages = ArgumentCaptor.forClass(ActionMessages.class);
        // Captures the ActionMessages saved under the Struts error key; the first global message
        // must have key icyril.error, and its first value is the text returned.
        verify(request).setAttribute(eq(Globals.ERROR_KEY), messages.capture());
        Iterator it = ((ActionMessages) messages.getValue()).get(ActionMessages.GLOBAL_MESSAGE);
        ActionMessage message = (ActionMessage) it.next();
        assertEquals("icyril.error", message.getKey());
        return (String) message.getValues()[0];
    }

    @Test
    public void lastSegmentPicksThePublicMethod() throws Exception {
        // The last segment, list, picks the public method of that name, and the result forwards,
        // without a redirect, to list.jsp under the view root.
        ActionForward forward = run("/demo/list.do", new String[0]);
        verify(request).setAttribute(eq("fruit"), any());
        verify(request).setAttribute(WebCoreAction.ACCESS_TYPE_SNID, WebCoreAction.ACCESS_TYPE_HTTP);
        assertEquals("/WEB-INF/jsp/demo/list.jsp", forward.getPath());
        assertFalse(forward.getRedirect());

        // execute and perform are refused as method names; the message starts with the mapping
        // path.
        assertRefused("/demo/execute.do", new String[0], "/demo/*, execute/perform 不能作为方法名！");
        try {
            // No method has this name, so NoSuchMethodException comes out of execute.
            run("/demo/missing.do", new String[0]);
            fail();
        } catch (NoSuchMethodException e) {
        }
        try {
            run("/demo/fruit.do", new String[0]); // a static helper, not (request, response)
            fail();
        } catch (NoSuchMethodException e) {
        }
    }

    @Test
    public void viewRootIsTheLastSegmentOfThePackageName() throws Exception {
        // Set up by hand instead of through run, since the action is ShopAction and the mapping
        // path differs.
        when(request.getServletPath()).thenReturn("/shop/list.do");
        mapping.setPath("/shop/*");
        mapping.setModuleConfig(new ModuleConfigImpl(""));
        // ShopAction is in package shop, so its view root is /WEB-INF/jsp/shop.
        assertEquals("/WEB-INF/jsp/shop/list.jsp", new ShopAction().execute(mapping, null, request, response).getPath());
    }

    @Test
    public void successForwardsToTheResultsUriOrRedirects() throws Exception {
        // show names its own page, detail.jsp, under the view root.
        assertEquals("/WEB-INF/jsp/demo/detail.jsp", run("/demo/show.do", new String[0]).getPath());

        // go redirects to the to parameter and sets headers that keep the redirect from being
        // stored.
        ActionForward forward = run("/demo/go.do", new String[] { "to", "/demo/list.do" });
        assertEquals("/demo/list.do", forward.getPath());
        assertTrue(forward.getRedirect());
        verify(response).setHeader("Cache-Control", "no-store");
        verify(response).setDateHeader("Expires", 0);

        // A redirect target under /WEB-INF/ is refused.
        assertRefused("/demo/go.do", new String[] { "to", "/WEB-INF/jsp/demo/list.jsp" }, "can not redirect /WEB-INF/ folder");
    }

    @Test
    public void rdpageOverridesOnlyUnderTheViewRoot() throws Exception {
        // A relative rdpage resolves under the view root; a.j is ignored and the default list.jsp
        // stays.
        assertEquals("/WEB-INF/jsp/demo/detail.jsp", run("/demo/list.do", new String[] { "rdpage", "detail.jsp" }).getPath());
        assertEquals("/WEB-INF/jsp/demo/list.jsp", run("/demo/list.do", new String[] { "rdpage", "a.j" }).getPath());
        // Each string tries to leave /WEB-INF/jsp/demo/: by .., by another folder, by path
        // parameters, by an encoded .. or by a double slash.
        String[] escapes = { "/WEB-INF/jsp/demo/../secret.jsp", "/WEB-INF/jsp/other/x.jsp", "..;x=1/x.jsp",
                "/WEB-INF/jsp/demo/%2e%2e/x.jsp", "/WEB-INF/jsp/demo//x.jsp" };
        for (int i = 0; i < escapes.length; i++) {
            assertRefused("/demo/list.do", new String[] { "rdpage", escapes[i] }, "rdpage must be located under the view root");
        }
        // A ../ after the ? is accepted and kept in the resulting path.
        assertEquals("/WEB-INF/jsp/demo/x.jsp?a=../b", run("/demo/show.do", new String[] { "rdpage", "x.jsp?a=../b" }).getPath());
    }

    @Test
    public void errorSavesTheMessageAndShowsTheErrorPage() throws Exception {
        // fail stores its message and, with no error forward on the mapping, goes to
        // commons/error.jsp under the view root.
        assertEquals("/WEB-INF/jsp/demo/commons/error.jsp", run("/demo/fail.do", new String[0]).getPath());
        assertEquals("库存不足", savedError());

        // A mapping with its own error forward takes precedence over the default error page.
        mapping = new ActionMapping();
        mapping.addForwardConfig(new ActionForward("error", "/WEB-INF/jsp/error.jsp", false));
        assertEquals("/WEB-INF/jsp/error.jsp", run("/demo/fail.do", new String[0]).getPath());
    }

    @Test
    public void backSavesTheMessageAndReturnsToTheBackPage() throws Exception {
        // back stores the message and returns to form.jsp.
        assertEquals("/WEB-INF/jsp/demo/form.jsp", run("/demo/back.do", new String[0]).getPath());
        assertEquals("名称不能为空", savedError());
    }

    @Test
    public void sdoMethodsAnswerAjaxThemselves() throws Exception {
        // SDO methods write the response themselves and return null instead of a forward.
        assertNull(run("/demo/dataSDO.do", new String[0]));
        verify(request).setAttribute(WebCoreAction.ACCESS_TYPE_SNID, WebCoreAction.ACCESS_TYPE_AJAX);
        verify(response).setHeader("Pragma", "no-cache");
        // The content type follows the method: dataSDO sends JSON as text/plain, xmlSDO sends XML
        // and htmlSDO sends text/html.
        verify(response).setContentType("text/plain;charset=GBK");
        JSONObject json = JSONObject.fromObject(out.toString());
        assertEquals("fruit", json.getString("title"));
        assertEquals("apple", json.getJSONArray("rows").getJSONObject(0).getString("name"));
        assertTrue(json.getJSONArray("rowsColumnNames").contains("id"));

        // Emptied so each check sees only one method's output.
        out.getBuffer().setLength(0);
        run("/demo/xmlSDO.do", new String[0]);
        verify(response).setContentType("text/xml;charset=GBK");
        assertTrue(out.toString(), out.toString().startsWith("<rows><row>") && out.toString().indexOf("<name>apple</name>") > 0);

        out.getBuffer().setLength(0);
        run("/demo/htmlSDO.do", new String[0]);
        verify(response).setContentType("text/html;charset=GBK");
        assertEquals("apple", JSONArray.fromObject(out.toString()).getJSONObject(0).getString("name"));
    }

    @Test
    public void ajaxDataEscapesTextAndTakesNull() {
        DemoAction action = new DemoAction();
        // setAJAXData escapes <, > and & as XML entities and writes null as empty.
        assertEquals("<name>a &lt;b&gt; &amp; c</name>", action.setAJAXData("name", "a <b> & c"));
        assertEquals("<name></name>", action.setAJAXData("name", null));
        JSONObject json = new JSONObject();
        // The JSON overload stores null as an empty string.
        action.setAJAXData(json, "name", null);
        assertEquals("", json.getString("name"));
    }

    @Test
    public void exceptionsLeaveTheirMessageAndAreRethrown() throws Exception {
        String[][] cases = { { "system", "ASE:数据库不可用" }, { "business", "BE:余额不足" }, { "other", "Error:unexpected" } };
        for (int i = 0; i < cases.length; i++) {
            // A new request for each case, so verify sees only that run's setAttribute calls.
            request = mock(HttpServletRequest.class);
            try {
                run("/demo/boom.do", new String[] { "kind", cases[i][0] });
                fail();
            } catch (RuntimeException e) {
                // The message gets a prefix by kind: ASE: for system, BE: for business, Error: for
                // anything else.
                verify(request).setAttribute(WebCoreAction.AJAX_EXCEPTION_MSGID, cases[i][1]);
            }
        }
    }

    @Test
    public void preAndPostProcessAndTheirSwitches() throws Exception {
        // deny makes the preprocess step send the user to /login.jsp and skip the method, so fruit
        // is never set.
        assertEquals("/login.jsp", run("/demo/list.do", new String[] { "deny", "1" }).getPath());
        verify(request, never()).setAttribute(eq("fruit"), any());
        // open is expected to be exempt from that check and still reach its page.
        assertEquals("/WEB-INF/jsp/demo/open.jsp", run("/demo/open.do", new String[] { "deny", "1" }).getPath());
        request = mock(HttpServletRequest.class);
        // wrap lets the postprocess step replace the forward with /wrapped.jsp.
        assertEquals("/wrapped.jsp", run("/demo/list.do", new String[] { "wrap", "1" }).getPath());
    }
}
