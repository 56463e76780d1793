package fd.commons.web;

import static org.junit.Assert.*;

import javax.servlet.ServletException;

import org.junit.Test;

import fd.inner.RuntimeParameter;

/** Core version 12: the view root is the action's whole package path, and the URI must lie under it. */
public class CoreVersion12Test {

    @Test
    public void viewRootIsThePackagePathAndTheUriMustMatchIt() throws Exception {
        WebCoreActionTest.startWithCoreVersion("12");
        WebCoreActionTest.startWithCoreVersion("11");
        assertEquals(12, RuntimeParameter.getInstance().getCoreVersion());

        assertEquals("/WEB-INF/jsp/fd/commons/web/demo/list.jsp",
                new WebCoreActionTest().run("/fd/commons/web/demo/list.do", new String[0]).getPath());
        try {
            new WebCoreActionTest().run("/demo/list.do", new String[0]);
            fail();
        } catch (ServletException e) {
            assertEquals("URI must equals action class's package name!", e.getMessage());
        }
    }
}
