/*
 * Tests BizTraceFilter by running mocked requests through it with a chain that reads the current
 * trace id and opens and closes an SQLExecutor. The filter helper sets the nonfilted_uri list,
 * records the id seen inside the chain, and checks that the id is empty again once doFilter
 * returns. The test then looks for that id in the SQL trace and compares traced, excluded and
 * static paths.
 */
package fd.commons.web.filters;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.StringWriter;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import fd.commons.jdbc.SQLExecutor;
import fd.commons.jdbc.TraceTest;

public class BizTraceFilterTest {

    /** Runs one request through the filter; the chain opens a connection and returns the trace id it saw. */
    private String filter(String path) throws Exception {
        FilterConfig config = mock(FilterConfig.class);
        // The list is padded with blanks, yet /demo/open.do below still gets no id, so the entries
        // are matched despite the surrounding spaces.
        when(config.getInitParameter("nonfilted_uri")).thenReturn(" /demo/open.do,/demo/ping.do ");
        BizTraceFilter filter = new BizTraceFilter();
        filter.init(config);
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getServletPath()).thenReturn(path);
        final String[] seen = new String[1];
        filter.doFilter(request, mock(HttpServletResponse.class), new FilterChain() {
            public void doFilter(ServletRequest req, ServletResponse res) {
                seen[0] = BizTraceFilter.getBizUUID();
                // Closing at once makes the executor write both its open and its close line while
                // the id is still set.
                new SQLExecutor().close();
            }
        });
        assertEquals("", BizTraceFilter.getBizUUID());
        return seen[0];
    }

    @Test
    public void tracedRequestsCarryAnIdIntoSqlTrace() throws Exception {
        StringWriter trace = TraceTest.captureTrace();
        String id = filter("/demo/list.do");
        // The id must start with the servlet path minus its leading slash and carry more
        // characters after it.
        assertTrue(id, id.startsWith("demo/list.do") && id.length() > "demo/list.do".length());
        assertTrue(trace.toString().indexOf(id + "[DB]>新conn=[") > -1);
        assertTrue(trace.toString().indexOf(id + "[DB]>关conn=[") > -1);

        assertEquals("", filter("/demo/open.do"));
        // A .png path gets no id although it is not in the list, while a .jsp path is traced.
        assertEquals("", filter("/demo/logo.png"));
        assertTrue(filter("/demo/index.jsp").startsWith("demo/index.jsp"));
    }
}
