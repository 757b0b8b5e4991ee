/*
 * Registers the Wink bytecode processors with JRebel and says when the plugin applies. preinit
 * hands each processor to the shared Integration, keyed by the fully qualified name of the class
 * it rewrites, so the rewrite happens when that class loads. checkDependencies reports the plugin
 * as applicable when either the Wink RestServlet or the IBMRestServlet class resource is found, so
 * plain Wink and the com.ibm JAX-RS runtime are both covered. The other getters return fixed
 * identification text.
 */
package org.zeroturnaround.jrebel.wink;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.jrebel.wink.cbp.DeploymentConfigurationCBP;
import org.zeroturnaround.jrebel.wink.cbp.EndpointInfoCBP;
import org.zeroturnaround.jrebel.wink.cbp.IBMRestServletCBP;
import org.zeroturnaround.jrebel.wink.cbp.JAXRSDefaultApplicationSubclassProxyCBP;
import org.zeroturnaround.jrebel.wink.cbp.JAXRSServletContainerInitializerCBP;
import org.zeroturnaround.jrebel.wink.cbp.JaxRsWebEndpointImplCBP;
import org.zeroturnaround.jrebel.wink.cbp.LibertyJaxRsServerFactoryBeanCBP;
import org.zeroturnaround.jrebel.wink.cbp.RestServletCBP;

public class WinkPlugin implements Plugin {

  public final static String PRODUCT_PREFIX_WINK = "Apache-Wink";
  public final static Logger log = LoggerFactory.getLogger(PRODUCT_PREFIX_WINK);


  @Override
  public void preinit() {
    // Processors are registered in preinit, so they are in place before the classes they target
    // are loaded.
    Integration integration = IntegrationFactory.getInstance();
    ClassLoader classLoader = WinkPlugin.class.getClassLoader();
    registerCodeByteProcessors(integration, classLoader);
  }

  private void registerCodeByteProcessors(Integration integration, ClassLoader cl) {
    // The Wink-owned classes are registered against the plugin's class loader. The IBM classes
    // use the overload without a loader.
    integration.addIntegrationProcessor(cl, "org.apache.wink.server.internal.servlet.RestServlet", new RestServletCBP());
    // The com.ibm entries cover both the older jaxrs webcontainer classes and the jaxrs20 classes,
    // so one registration set serves either runtime.
    integration.addIntegrationProcessor("com.ibm.websphere.jaxrs.server.IBMRestServlet", new IBMRestServletCBP());
    integration.addIntegrationProcessor("com.ibm.ws.jaxrs.webcontainer.JAXRSDefaultApplicationSubclassProxy", new JAXRSDefaultApplicationSubclassProxyCBP());
    integration.addIntegrationProcessor("com.ibm.ws.jaxrs.webcontainer.JAXRSServletContainerInitializer", new JAXRSServletContainerInitializerCBP());
    integration.addIntegrationProcessor(cl, "org.apache.wink.server.internal.DeploymentConfiguration", new DeploymentConfigurationCBP());
    integration.addIntegrationProcessor("com.ibm.ws.jaxrs20.metadata.EndpointInfo", new EndpointInfoCBP());
    integration.addIntegrationProcessor("com.ibm.ws.jaxrs20.server.JaxRsWebEndpointImpl", new JaxRsWebEndpointImplCBP());
    integration.addIntegrationProcessor("com.ibm.ws.jaxrs20.server.LibertyJaxRsServerFactoryBean", new LibertyJaxRsServerFactoryBeanCBP());
  }

  /**
   * Looks classes up as resources through the ClassResourceSource and does not consult the
   * classLoader argument.
   */
  public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource crs) {
    Resource classResource = crs.getClassResource("org.apache.wink.server.internal.servlet.RestServlet");
    Resource ibmResource = crs.getClassResource("com.ibm.websphere.jaxrs.server.IBMRestServlet");
    // True if at least one class is found; for example, a deployment with only IBMRestServlet on
    // its path still enables the plugin.
    return classResource != null || ibmResource != null;
  }

  public String getId() {
    return "wink_plugin";
  }

  public String getName() {
    return "Wink plugin";
  }

  public String getDescription() {
    // Returned as an HTML list item, not plain text.
    return "<li>Reloads changes in configuration files and application, resource and provider classes.</li>";
  }

  public String getAuthor() {
    // Author and website are left null.
    return null;
  }

  public String getWebsite() {
    return null;
  }

  public String getSupportedVersions() {
    // A version floor, while getTestedVersions names the single release actually tested.
    return "1.1.3+";
  }

  public String getTestedVersions() {
    return "1.1.3-incubating";
  }

}
