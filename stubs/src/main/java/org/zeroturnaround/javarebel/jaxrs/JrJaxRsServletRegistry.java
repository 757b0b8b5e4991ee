// Stand-in for the host agent's SDK: the tracked JAX-RS servlets, one registry per name.
package org.zeroturnaround.javarebel.jaxrs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class JrJaxRsServletRegistry {

  private static final Map<String, JrJaxRsServletRegistry> REGISTRIES = new ConcurrentHashMap<String, JrJaxRsServletRegistry>();

  private final List<JrJaxRsServlet> registrations = new CopyOnWriteArrayList<JrJaxRsServlet>();

  public static synchronized JrJaxRsServletRegistry getInstance(String name) {
    if (!REGISTRIES.containsKey(name)) {
      REGISTRIES.put(name, new JrJaxRsServletRegistry());
    }
    return REGISTRIES.get(name);
  }

  public static void addRegistration(JrJaxRsServlet servlet, String name) {
    getInstance(name).registrations.add(servlet);
  }

  public Collection<JrJaxRsServlet> getRegistrationsByContext(Object context) {
    return getRegistrationsByContextAndClass(context, null);
  }

  /** The servlets of that web application; with a class, only those of that application class. */
  public Collection<JrJaxRsServlet> getRegistrationsByContextAndClass(Object context, Class<?> applicationClass) {
    List<JrJaxRsServlet> result = new ArrayList<JrJaxRsServlet>();
    for (JrJaxRsServlet servlet : registrations) {
      if (servlet.getServletContext() == context && (applicationClass == null || servlet.getApplicationClass() == applicationClass)) {
        result.add(servlet);
      }
    }
    return result;
  }
}
