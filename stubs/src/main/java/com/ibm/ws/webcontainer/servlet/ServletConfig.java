// Stand-in for WebSphere's servlet configuration, which is also the servlet's registration; the
// host's patch makes it a WasRebelServletConfig, whose rebelSetMapping maps the servlet anew.
package com.ibm.ws.webcontainer.servlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletSecurityElement;

import org.springframework.mock.web.MockServletConfig;
import org.zeroturnaround.javarebel.was.WasRebelServletConfig;

import com.ibm.wsspi.webcontainer.servlet.IServletConfig;

public class ServletConfig extends MockServletConfig implements IServletConfig, WasRebelServletConfig, ServletRegistration.Dynamic {

  private final String className;
  private final Set<String> mappings = new LinkedHashSet<String>();

  public ServletConfig(ServletContext servletContext, String servletName, String className) {
    super(servletContext, servletName);
    this.className = className;
  }

  public synchronized void rebelSetMapping(String pattern) {
    mappings.clear();
    mappings.add(pattern);
  }

  /**
   * No conflict check here: the result is always empty, where the servlet API returns the patterns
   * already mapped to another servlet.
   */
  public synchronized Set<String> addMapping(String... patterns) {
    mappings.addAll(Arrays.asList(patterns));
    return Collections.emptySet();
  }

  public synchronized Collection<String> getMappings() {
    return new ArrayList<String>(mappings);
  }

  public String getName() {
    return getServletName();
  }

  public String getClassName() {
    return className;
  }

  public boolean setInitParameter(String name, String value) {
    if (getInitParameter(name) != null) {
      return false;
    }
    addInitParameter(name, value);
    return true;
  }

  /**
   * This, getInitParameters and the setters below throw here, where the servlet API applies or
   * returns them; getRunAsRole always gives null.
   */
  public Set<String> setInitParameters(Map<String, String> initParameters) {
    throw new UnsupportedOperationException();
  }

  public Map<String, String> getInitParameters() {
    throw new UnsupportedOperationException();
  }

  public String getRunAsRole() {
    return null;
  }

  public void setLoadOnStartup(int loadOnStartup) {
    throw new UnsupportedOperationException();
  }

  public Set<String> setServletSecurity(ServletSecurityElement constraint) {
    throw new UnsupportedOperationException();
  }

  public void setMultipartConfig(MultipartConfigElement multipartConfig) {
    throw new UnsupportedOperationException();
  }

  public void setRunAsRole(String roleName) {
    throw new UnsupportedOperationException();
  }

  public void setAsyncSupported(boolean isAsyncSupported) {
    throw new UnsupportedOperationException();
  }
}
