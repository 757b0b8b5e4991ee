/*
 * Checks what the plug-in does at startup under the agent that runs these tests. Its dependency
 * check passes on the system class loader and fails on a loader that sees no Wink or IBM classes.
 * A processor is registered for each Wink and IBM class it patches, and classes loaded in the test
 * already show the added interfaces.
 */
package org.zeroturnaround.jrebel.wink;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;

import org.apache.wink.server.internal.JrDeploymentConfiguration;
import org.apache.wink.server.internal.JrRestServlet;
import org.apache.wink.server.internal.servlet.RestServlet;
import org.junit.Test;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.FileResource;

/** The plug-in's start, as the agent that runs these tests did it. */
public class WinkPluginTest {

  /**
   * Finds a class file through the loader and wraps it as a file; a missing class gives null.
   * Using the URL's path as a file path works only for file URLs.
   */
  private static ClassResourceSource over(final ClassLoader loader) {
    return new ClassResourceSource() {
      public Resource getClassResource(String className) {
        URL url = loader.getResource(className.replace('.', '/') + ".class");
        return url == null ? null : new FileResource(new java.io.File(url.getPath()));
      }
    };
  }

  @Test
  public void dependenciesAreFoundWhereWinkOrIbmServletIs() {
    ClassLoader system = ClassLoader.getSystemClassLoader();
    assertTrue(new WinkPlugin().checkDependencies(system, over(system)));
    // With no URLs and a null parent, this loader delegates only to the bootstrap loader, so
    // neither the Wink nor the IBM servlet class can be found.
    ClassLoader empty = new URLClassLoader(new URL[0], null);
    assertFalse(new WinkPlugin().checkDependencies(empty, over(empty)));
  }

  @Test
  public void processorsAreRegisteredAndPatchClassesAsTheyLoad() throws Exception {
    ClassLoader loader = getClass().getClassLoader();
    for (String name : new String[] {"org.apache.wink.server.internal.servlet.RestServlet",
        "org.apache.wink.server.internal.DeploymentConfiguration", "com.ibm.websphere.jaxrs.server.IBMRestServlet",
        "com.ibm.ws.jaxrs.webcontainer.JAXRSDefaultApplicationSubclassProxy",
        "com.ibm.ws.jaxrs.webcontainer.JAXRSServletContainerInitializer", "com.ibm.ws.jaxrs20.metadata.EndpointInfo",
        "com.ibm.ws.jaxrs20.server.JaxRsWebEndpointImpl", "com.ibm.ws.jaxrs20.server.LibertyJaxRsServerFactoryBean"}) {
      // The class name serves as the assertion message, so a failure names the class that has no
      // processor.
      assertNotNull(name, IntegrationFactory.getInstance().getProcessor(loader, name));
    }
    // RestServlet was loaded under the agent, so the added interface is already present on a fresh
    // instance.
    assertTrue(new RestServlet() instanceof JrRestServlet);
    assertTrue(JrDeploymentConfiguration.class.isAssignableFrom(org.apache.wink.server.internal.DeploymentConfiguration.class));
  }
}
