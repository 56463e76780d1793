/*
 * Makes doFilterInternal run at most once for each pass of a request through the filter. A request
 * attribute named after the concrete filter class marks the request while that filter works. A
 * nested pass, for example through a forward, sees the mark and goes straight down the chain.
 */
package fd.commons.web.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs doFilterInternal once per request: a request that passes the filter again, for example
 * through a forward, goes straight down the chain.
 */
public abstract class OncePerRequestFilter implements Filter {
  protected FilterConfig filterConfig = null;

  public void init(FilterConfig config) throws ServletException {
    this.filterConfig = config;
  }

  public final void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    // The key comes from the runtime class, so two different subclasses each keep a separate mark
    // and each run once.
    String filtered = getClass().getName() + ".FILTERED";
    if (request.getAttribute(filtered) != null) {
      chain.doFilter(request, response);
      return;
    }
    // The mark is set before doFilterInternal runs, so any dispatch made from inside it skips the
    // filtering.
    request.setAttribute(filtered, Boolean.TRUE);
    try {
      // The casts throw ClassCastException for a request or response that is not HTTP.
      doFilterInternal((HttpServletRequest) request, (HttpServletResponse) response, chain);
    } finally {
      // Removing the mark in finally, even after an exception, lets a later dispatch of the same
      // request be filtered again.
      request.removeAttribute(filtered);
    }
  }

  protected abstract void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException;

  public void destroy() {
  }
}
