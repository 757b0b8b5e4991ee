/*
 * Keeps one JrWinkServlet per thread between setJrWinkServlet and unsetJrWinkServlet;
 * setCanChangeMapping flags that servlet, or does nothing when none is set.
 */
package org.zeroturnaround.jrebel.wink;

import org.apache.wink.server.internal.JrWinkServlet;

public class InitializerHelper {

  public static final ThreadLocal<JrWinkServlet> TL = new ThreadLocal<JrWinkServlet>();

  public static void unsetJrWinkServlet() {
    TL.set(null);
  }

  public static void setJrWinkServlet(JrWinkServlet servlet) {
    TL.set(servlet);
  }

  public static void setCanChangeMapping() {
    JrWinkServlet servlet = TL.get();
    if (servlet != null) {
      servlet.setCanChangeMapping(true);
    }
  }

}
