/*
 * Checks the agent-patched Liberty JAX-RS 2.0 endpoint. A change to the module's classes is
 * rescanned before the next request. That rescan updates the endpoint's path, address, servlet
 * mapping and class names, and raises a reload flag that is read once. The scanner follows
 * rebel.xml directories, skips overlay folders and falls back to the loader's directories when
 * there are no roots. Each test gets a fresh WebApp and EndpointInfo, because JUnit builds a new
 * instance per test method, so registrations and paths never leak between tests.
 */
package org.zeroturnaround.jrebel.wink;

import static fixtures.Fixtures.classFile;
import static fixtures.Fixtures.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServlet;

import org.apache.wink.server.internal.JrEndpoint;
import org.apache.wink.server.internal.JrJaxRsWebEndpoint;
import org.apache.wink.server.internal.WinkEndpoint;
import org.apache.wink.server.internal.WinkServletIdentity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;

import com.ibm.ws.jaxrs20.metadata.EndpointInfo;
import com.ibm.ws.jaxrs20.metadata.JaxRsModuleMetaData;
import com.ibm.ws.jaxrs20.server.JaxRsWebEndpointImpl;
import com.ibm.ws.webcontainer.servlet.ServletConfig;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.wsspi.adaptable.module.Container;

import fixtures.ApiApplication;
import fixtures.GoodbyeResource;
import fixtures.HelloResource;

/** Liberty's JAX-RS 2.0 classes, patched under the agent. */
public class LibertyTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Shared with every endpoint a test builds, so servlet registrations made here are the ones a
   * remap updates.
   */
  private final WebApp webApp = new WebApp();
  private final EndpointInfo info = new EndpointInfo("rest", ApiApplication.class.getName(), "old/*");

  /**
   * Turns each root folder into a file URL for the module container. Called with no roots, the
   * container gets an empty list, which makes the scanner fall back to the class loader.
   */
  private JaxRsWebEndpointImpl endpoint(ClassLoader loader, File... roots) throws Exception {
    URL[] urls = new URL[roots.length];
    for (int i = 0; i < roots.length; i++) {
      urls[i] = roots[i].toURI().toURL();
    }
    Container container = new Container(Arrays.asList(urls), webApp.getWebAppConfig());
    return new JaxRsWebEndpointImpl(info, new JaxRsModuleMetaData(loader, container));
  }

  /**
   * Places the class file under its package path; for fixtures.HelloResource that is
   * fixtures/HelloResource.class under root. Files.copy without options throws if the target
   * exists, so a class can be copied only once per root.
   */
  private static File copy(Class<?> klass, File root) throws Exception {
    File target = new File(root, klass.getName().replace('.', '/') + ".class");
    target.getParentFile().mkdirs();
    Files.copy(classFile(klass).toPath(), target.toPath());
    return target;
  }

  /**
   * Attaches a WinkEndpoint as the info's scanner and rescans at once, without waiting for a
   * request.
   */
  private void rescanThroughWinkEndpoint(JaxRsWebEndpointImpl endpoint) {
    ((JrEndpoint) info).setScanner(new WinkEndpoint((JrJaxRsWebEndpoint) endpoint));
    ((JrEndpoint) info).rescan();
  }

  @Test
  public void changesAreRescannedOnceBeforeTheNextRequest() throws Exception {
    // The name rest matches the EndpointInfo's servlet name, which lets the rescan find this
    // registration and change its mapping.
    webApp.addServlet("rest", new HttpServlet() {});
    File root = tmp.newFolder();
    JrJaxRsWebEndpoint endpoint = (JrJaxRsWebEndpoint) endpoint(getClass().getClassLoader(), root);
    // Nothing has changed yet, so the request hook must not raise the reload flag.
    RequestIntegrationFactory.getInstance().fireBeforeRequest();
    assertFalse(endpoint.isReloaded());

    // A new class file in the module root counts as a change for the next request.
    copy(HelloResource.class, root);
    RequestIntegrationFactory.getInstance().fireBeforeRequest();
    assertTrue(endpoint.isReloaded());
    // Reading the flag clears it, so a second read right away gives false.
    assertFalse(endpoint.isReloaded());
    assertEquals("api/*", info.getAppPath());
    assertEquals("/api/", info.getAddress());
    assertEquals(Collections.singletonList("api/*"), ((ServletConfig) webApp.getServletRegistration("rest")).getMappings());
    assertEquals(Collections.singleton(HelloResource.class.getName()), info.getProviderAndPathClassNames());
    // No change since the last rescan, so no reload.
    RequestIntegrationFactory.getInstance().fireBeforeRequest();
    assertFalse(endpoint.isReloaded());

    // A changed application class also triggers a rescan, not only new resource files.
    touch(classFile(ApiApplication.class));
    RequestIntegrationFactory.getInstance().fireBeforeRequest();
    assertTrue(endpoint.isReloaded());
  }

  @Test
  public void aReloadDuringTheRescanIsRescannedBeforeTheNextRequest() throws Exception {
    File app = classFile(ApiApplication.class);
    AtomicBoolean reloaded = new AtomicBoolean();
    // adapt is called during the rescan, so this hook reloads the application in the middle of the
    // scan; compareAndSet makes that happen only on the first call.
    Container container = new Container(Collections.singletonList(tmp.newFolder().toURI().toURL()), webApp.getWebAppConfig()) {
      @Override
      public <T> T adapt(Class<T> type) {
        // the application class is reloaded once while the endpoint rescans
        if (reloaded.compareAndSet(false, true)) {
          touch(app);
          ReloaderFactory.getInstance().checkAndReload(ApiApplication.class);
        }
        return super.adapt(type);
      }
    };
    JrJaxRsWebEndpoint endpoint = (JrJaxRsWebEndpoint) new JaxRsWebEndpointImpl(info, new JaxRsModuleMetaData(getClass().getClassLoader(), container));
    touch(app);
    RequestIntegrationFactory.getInstance().fireBeforeRequest();
    // This first request rescans the change made just above.
    assertTrue(endpoint.isReloaded());
    RequestIntegrationFactory.getInstance().fireBeforeRequest();
    // The reload that happened during the first rescan was not consumed by it, so the next request
    // rescans again and raises the flag once more.
    assertTrue(endpoint.isReloaded());
  }

  @Test
  public void scannerReadsRebelXmlDirectoriesAndSkipsOverlays() throws Exception {
    File classes = tmp.newFolder();
    copy(HelloResource.class, classes);
    File withRebelXml = tmp.newFolder();
    // rebel.xml lists the classes folder, so HelloResource is found through it even though it is
    // not in a root.
    RestServletReloadTest.write(new File(withRebelXml, "rebel.xml"), "<application><classpath><dir name=\"" + classes + "\"/></classpath></application>");
    // A folder ending in .overlay is skipped, so its GoodbyeResource must not appear in the
    // result.
    File overlay = tmp.newFolder("app.overlay");
    copy(GoodbyeResource.class, overlay);
    rescanThroughWinkEndpoint(endpoint(getClass().getClassLoader(), withRebelXml, overlay));
    assertEquals(Collections.singleton(HelloResource.class.getName()), info.getProviderAndPathClassNames());
  }

  @Test
  public void withoutRootsTheLoadersDirectoriesAreScanned() throws Exception {
    File classes = tmp.newFolder();
    copy(GoodbyeResource.class, classes);
    copy(ApiApplication.class, classes);
    // The endpoint has no roots, so the URLClassLoader's folder is scanned. ApiApplication is in
    // that folder too, yet only the resource class is expected among the provider and path names.
    rescanThroughWinkEndpoint(endpoint(new URLClassLoader(new URL[] {classes.toURI().toURL()}, getClass().getClassLoader())));
    assertEquals(new HashSet<String>(Arrays.asList(GoodbyeResource.class.getName())), info.getProviderAndPathClassNames());
  }

  @Test
  public void applicationInitRegistersTheApplicationForReload() throws Exception {
    // Init runs with a ServletConfig that sets no request processor attribute, hence the null
    // attribute in the identity below.
    JaxRsWebEndpointImpl endpoint = endpoint(getClass().getClassLoader());
    endpoint.init(new ServletConfig(webApp, "rest", HttpServlet.class.getName()));
    WinkServletIdentity identity = new WinkServletIdentity(webApp, null);
    touch(classFile(ApiApplication.class));
    // Touching the application's class file and then checking makes the identity registered by
    // init report that a reload is needed.
    WinkHelper.checkAndReloadClasses(identity);
    assertTrue(WinkHelper.isReloadNeeded(identity));
  }
}
