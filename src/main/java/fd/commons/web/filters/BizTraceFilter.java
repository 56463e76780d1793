/*
 * Servlet filter that tags each request for a .do, .go or .jsp path with a trace id, unless that
 * path occurs in the nonfilted_uri init text. The id is kept in a per-thread map from before the
 * chain runs until it returns, so code on the same thread can read it through the static
 * getSession and getBizUUID methods. Start and end are logged at info level.
 */
package fd.commons.web.filters;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BizTraceFilter extends OncePerRequestFilter {

  private static final Log logger = LogFactory.getLog(BizTraceFilter.class);

  private static final ThreadLocal traceHolder = new ThreadLocal();
  private String nonfilted_uri = null;

  public BizTraceFilter() {
    super();
  }

  public void init(FilterConfig config) throws ServletException {
    super.init(config);
    try {
      // A missing parameter becomes empty, so indexOf below never matches and every matching path
      // is traced.
      nonfilted_uri = config.getInitParameter("nonfilted_uri");
      if (nonfilted_uri == null) {
        nonfilted_uri = "";
      } else
        nonfilted_uri = nonfilted_uri.trim();
    } catch (Exception e) {
      logger.error("Exception", e);
      throw new ServletException(e);
    }
  }

  protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {

    Object sess = traceHolder.get();
    String uuid = null;
    if (sess != null) {
      logger.error("----->[BizTraceFilter--sessionalready]=" + sess);
      throw new IllegalStateException("A session is already associated with this thread! " + "Someone must have called getSession() outside of the context of a servlet request.");
    }
    try {
      String uri = request.getServletPath();
      if (uri.endsWith(".do") || uri.endsWith(".go") || uri.endsWith(".jsp")) {
        String fnc = uri;
        int loc = nonfilted_uri.indexOf(fnc);
        if (loc < 0) {
          String hex = String.valueOf(System.currentTimeMillis());
          // Example: path /order.do at millis 1234567890123 gives order.do567890123, with the
          // leading slash and first four digits dropped.
          uuid = fnc.substring(1) + hex.substring(4);
          if (logger.isInfoEnabled()) logger.info("--s>" + uuid);
          Map sessInfo = new HashMap();
          sessInfo.put("uuid", uuid);
          traceHolder.set(sessInfo);
        }
      }
      chain.doFilter(request, response);
    } finally {
      // Clearing here, even when the chain throws, keeps a reused thread from failing the check
      // above on its next request.
      Object sessClean = traceHolder.get();
      if (sessClean != null) {
        traceHolder.set(null);
        if (logger.isInfoEnabled()) logger.info("--e>" + uuid);
      }
    }

  }

  public void destroy() {
  }

  public static Map getSession() {
    return (Map) traceHolder.get();
  }

  public static String getBizUUID() {
    Object sess = traceHolder.get();
    if (sess == null) return "";

    return (String) ((Map) sess).get("uuid");
  }
}
