/*
 * Checks WebSphere's JAX-RS 1.1 classes as patched by the agent. Container startup registers one
 * IBM servlet per Application subclass in the Apache-Wink registry, mapped at its application
 * path. A reload adds resource classes to existing servlets, registers new applications and remaps
 * changed paths. An IBM servlet carries a Wink identity shared with its deployment configuration,
 * so a class change rebuilds its processor on the next request. The class processors are checked
 * for adding only a marker to other servlets and for giving the same bytecode when run twice.
 */
package org.zeroturnaround.jrebel.wink;

import static fixtures.Fixtures.classFile;
import static fixtures.Fixtures.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

import org.apache.wink.server.internal.JrApplication;
import org.apache.wink.server.internal.JrDeploymentConfiguration;
import org.apache.wink.server.internal.JrIBMRestClassesContainer;
import org.apache.wink.server.internal.JrRestServlet;
import org.apache.wink.server.internal.JrWinkServlet;
import org.apache.wink.server.internal.RequestProcessor;
import org.apache.wink.server.internal.WinkServletIdentity;
import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServlet;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServletRegistry;
import org.zeroturnaround.jrebel.wink.cbp.IBMRestServletCBP;
import org.zeroturnaround.jrebel.wink.cbp.JAXRSDefaultApplicationSubclassProxyCBP;

import com.ibm.websphere.jaxrs.server.IBMRestServlet;
import com.ibm.ws.jaxrs.webcontainer.JAXRSDefaultApplicationSubclassProxy;
import com.ibm.ws.jaxrs.webcontainer.JAXRSServletContainerInitializer;
import com.ibm.ws.webcontainer.servlet.ServletConfig;
import com.ibm.ws.webcontainer.webapp.WebApp;

import fixtures.ApiApplication;
import fixtures.GoodbyeResource;
import fixtures.HelloResource;
import fixtures.OtherApplication;

/** WebSphere's JAX-RS 1.1 classes, patched under the agent. */
public class WebSphereTest {

  private final WebApp webApp = new WebApp();
  /**
   * One initializer per test instance, so the servlet names it remembers start empty for each
   * test.
   */
  private final JAXRSServletContainerInitializer initializer = new JAXRSServletContainerInitializer();

  private static Set<Class<?>> classes(Class<?>... classes) {
    return new HashSet<Class<?>>(Arrays.asList(classes));
  }

  /**
   * Registrations are filtered by this test's WebApp, so entries from other contexts are not
   * counted.
   */
  private Collection<JrJaxRsServlet> registrations() {
    return JrJaxRsServletRegistry.getInstance("Apache-Wink").getRegistrationsByContext(webApp);
  }

  /**
   * Starts with one application and one resource, so the registry has exactly one entry and the
   * first is the one wanted.
   */
  private JrWinkServlet started() {
    initializer.onStartup(classes(ApiApplication.class, HelloResource.class), webApp);
    return (JrWinkServlet) registrations().iterator().next();
  }

  /**
   * getDeclaredField looks only in the runtime class itself, not its superclasses, so the field
   * must be declared directly on the target's class.
   */
  private static Object field(Object target, String name) throws Exception {
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(target);
  }

  /**
   * Servlets are registered under their application class name, which is also the lookup key here.
   */
  private ServletConfig registration(Class<?> appClass) {
    return (ServletConfig) webApp.getServletRegistration(appClass.getName());
  }

  @Test
  public void startupRegistersOneServletPerApplication() {
    JrWinkServlet servlet = started();
    assertEquals(1, registrations().size());
    assertSame(ApiApplication.class, servlet.getApplicationClass());
    assertTrue(servlet.getJrIBMRestServlet() instanceof IBMRestServlet);
    assertTrue(servlet.isCanChangeMapping());
    assertEquals(Collections.singletonList("/api/*"), registration(ApiApplication.class).getMappings());
    // The thread-local used during startup must be empty once startup ends.
    assertNull(InitializerHelper.TL.get());
    try {
      // a second servlet of the same name is refused: addServlet answers null
      initializer.onStartup(classes(ApiApplication.class), webApp);
      fail();
    }
    catch (NullPointerException e) {
      assertNull(InitializerHelper.TL.get());
    }
  }

  @Test
  public void reloadAddsNewResourceClassesToTheServlets() throws Exception {
    JrWinkServlet servlet = started();
    ((RebelServletContainerInitializer) initializer).onReload(classes(GoodbyeResource.class), webApp);
    assertEquals(classes(HelloResource.class, GoodbyeResource.class), field(servlet.getJrIBMRestServlet(), "scannedClasses"));
  }

  @Test
  public void reloadRegistersANewApplication() {
    started();
    ((RebelServletContainerInitializer) initializer).onReload(classes(OtherApplication.class), webApp);
    // An Application subclass first seen on reload gets its own servlet, next to the existing one.
    assertEquals(2, registrations().size());
    assertEquals(Collections.singletonList("/other/*"), registration(OtherApplication.class).getMappings());
  }

  @Test
  public void reloadRemapsAChangedApplicationPath() throws Exception {
    JrWinkServlet servlet = started();
    ServletConfig registration = registration(ApiApplication.class);
    registration.rebelSetMapping("/old/*");
    ((RebelServletContainerInitializer) initializer).onReload(classes(ApiApplication.class), webApp);
    assertEquals(Collections.singletonList("/api/*"), registration.getMappings());

    // once the servlet has a config of its own, that one is remapped
    ServletConfig own = new ServletConfig(webApp, ApiApplication.class.getName(), IBMRestServlet.class.getName());
    ((IBMRestServlet) servlet.getJrIBMRestServlet()).init(own);
    registration.rebelSetMapping("/old/*");
    ((RebelServletContainerInitializer) initializer).onReload(classes(ApiApplication.class), webApp);
    // After init, the remap goes to the config the servlet was initialised with; the registry's
    // registration keeps its stale mapping, as the next line checks.
    assertEquals(Collections.singletonList("/api/*"), own.getMappings());
    assertEquals(Collections.singletonList("/old/*"), registration.getMappings());
  }

  @Test
  public void ibmServletHasItsIdentityAndReloadsOnRequest() throws Exception {
    IBMRestServlet servlet = (IBMRestServlet) started().getJrIBMRestServlet();
    servlet.init(registration(ApiApplication.class));
    // The servlet's name is the application class name, so its processor key is the
    // RequestProcessor class name plus a dot plus that name.
    String attribute = RequestProcessor.class.getName() + "." + ApiApplication.class.getName();
    WinkServletIdentity identity = new WinkServletIdentity(webApp, attribute);
    assertEquals(identity, ((JrRestServlet) servlet).jrGetWinkServletIdentity());
    RequestProcessor before = (RequestProcessor) webApp.getAttribute(attribute);
    // The deployment configuration inside the stored processor carries the same identity as the
    // servlet.
    assertEquals(identity, ((JrDeploymentConfiguration) before.getConfiguration()).jrGetWinkServletIdentity());
    assertEquals("hello", RestServletReloadTest.get(servlet, "/hello").getContentAsString());

    touch(classFile(HelloResource.class));
    assertEquals("hello", RestServletReloadTest.get(servlet, "/hello").getContentAsString());
    // The touched resource class made that request store a new processor under the same key.
    assertNotSame(before, webApp.getAttribute(attribute));
  }

  @Test
  public void otherServletKeepsOnlyTheMarker() throws Exception {
    ClassPool pool = new ClassPool(true);
    // makeClass gives a class with no members of its own, so every member counted below was added
    // by the processor.
    CtClass other = pool.makeClass("fixtures.NotARestServlet", pool.get("javax.servlet.http.HttpServlet"));
    new IBMRestServletCBP().process(pool, getClass().getClassLoader(), other);
    // A servlet that is not an IBMRestServlet gets exactly one field and no interface or method.
    assertEquals(1, other.getDeclaredFields().length);
    assertEquals(0, other.getInterfaces().length);
    assertEquals(0, other.getDeclaredMethods().length);
  }

  @Test
  public void proxyWrapsItsApplicationAndGainsClasses() throws Exception {
    Application application = new ApiApplication();
    JAXRSDefaultApplicationSubclassProxy proxy = new JAXRSDefaultApplicationSubclassProxy(application, classes(HelloResource.class));
    assertSame(application, ((JrApplication) proxy).jrGetWrappedApplication());
    ((JrIBMRestClassesContainer) proxy).updateScannedClasses(classes(GoodbyeResource.class));
    // updateScannedClasses adds to the proxy's classes; it does not replace them.
    assertEquals(classes(HelloResource.class, GoodbyeResource.class), proxy.getClasses());

    ClassPool pool = new ClassPool(true);
    CtClass ctClass = pool.get(JAXRSDefaultApplicationSubclassProxy.class.getName());
    new JAXRSDefaultApplicationSubclassProxyCBP().process(pool, getClass().getClassLoader(), ctClass);
    byte[] once = ctClass.toBytecode();
    // toBytecode freezes the CtClass in Javassist, so it is thawed before the second pass.
    ctClass.defrost();
    new JAXRSDefaultApplicationSubclassProxyCBP().process(pool, getClass().getClassLoader(), ctClass);
    // A second pass over an already processed class must leave the bytecode unchanged.
    assertTrue(Arrays.equals(once, ctClass.toBytecode()));
  }
}
