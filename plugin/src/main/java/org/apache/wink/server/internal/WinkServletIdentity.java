package org.apache.wink.server.internal;

import java.util.Objects;

import javax.servlet.ServletContext;

/**
 * A Wink servlet as its servlet context and request processor attribute; two servlets of one
 * context with different attributes are told apart.
 */
public class WinkServletIdentity {

  private final ServletContext servletContext;
  private final String requestProcessorAttribute;

  public WinkServletIdentity(ServletContext servletContext, String requestProcessorAttribute) {
    this.servletContext = servletContext;
    this.requestProcessorAttribute = requestProcessorAttribute;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof WinkServletIdentity)) {
      return false;
    }
    WinkServletIdentity other = (WinkServletIdentity) o;
    return Objects.equals(servletContext, other.servletContext) && Objects.equals(requestProcessorAttribute, other.requestProcessorAttribute);
  }

  @Override
  public int hashCode() {
    return Objects.hash(servletContext, requestProcessorAttribute);
  }
}
