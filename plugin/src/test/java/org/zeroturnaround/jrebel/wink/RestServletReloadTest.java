/*
 * Runs Wink's RestServlet, patched under the agent, through Spring's servlet mocks. Each servlet
 * is configured with a text file of resource class names. The tests watch the request processor
 * stored on the servlet context. It must be replaced on the first request after a class or the
 * configuration file changes, and kept on later requests. A configuration found in the servlet
 * context wins over the file system, names that cannot be found are skipped, and servlets with
 * different attributes are reloaded independently.
 */
package org.zeroturnaround.jrebel.wink;

import static fixtures.Fixtures.classFile;
import static fixtures.Fixtures.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileWriter;

import javax.servlet.ServletContext;

import org.apache.wink.server.internal.RequestProcessor;
import org.apache.wink.server.internal.servlet.RestServlet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

import fixtures.GoodbyeResource;
import fixtures.HelloResource;

/** Wink's RestServlet, patched under the agent, rebuilds its request processor after changes. */
public class RestServletReloadTest {

  /**
   * The context key the tests read the processor from when no requestProcessorAttribute is given.
   */
  private static final String DEFAULT_ATTRIBUTE = RequestProcessor.class.getName();

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Appends rather than overwrites, one name per line, so a second call adds a class to the list;
   * parent folders are made first so nested paths work.
   */
  static File write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    FileWriter writer = new FileWriter(file, true);
    writer.write(text + "\n");
    writer.close();
    return file;
  }

  /**
   * A null attribute leaves the init parameter unset, so the servlet keeps its default key.
   */
  static RestServlet start(ServletContext context, String configLocation, String attribute) throws Exception {
    MockServletConfig config = new MockServletConfig(context, "rest");
    config.addInitParameter("applicationConfigLocation", configLocation);
    if (attribute != null) {
      config.addInitParameter("requestProcessorAttribute", attribute);
    }
    RestServlet servlet = new RestServlet();
    servlet.init(config);
    return servlet;
  }

  static MockHttpServletResponse get(javax.servlet.Servlet servlet, String path) throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
    // The path is set both as the request URI and as the path info.
    request.setPathInfo(path);
    MockHttpServletResponse response = new MockHttpServletResponse();
    servlet.service(request, response);
    return response;
  }

  @Test
  public void reloadedResourceClassRebuildsTheProcessor() throws Exception {
    MockServletContext context = new MockServletContext();
    RestServlet servlet = start(context, write(tmp.newFile(), HelloResource.class.getName()).getPath(), null);
    assertEquals("hello", get(servlet, "/hello").getContentAsString());
    Object before = context.getAttribute(DEFAULT_ATTRIBUTE);

    touch(classFile(HelloResource.class));
    // The touched resource class makes this request rebuild the processor before answering, and
    // the answer stays the same.
    assertEquals("hello", get(servlet, "/hello").getContentAsString());
    assertNotSame(before, context.getAttribute(DEFAULT_ATTRIBUTE));
    Object rebuilt = context.getAttribute(DEFAULT_ATTRIBUTE);
    get(servlet, "/hello");
    // With no further change, the rebuilt processor is kept.
    assertSame(rebuilt, context.getAttribute(DEFAULT_ATTRIBUTE));
  }

  @Test
  public void classAddedToTheConfigurationFileIsServed() throws Exception {
    File file = write(tmp.newFile(), HelloResource.class.getName());
    RestServlet servlet = start(new MockServletContext(), file.getPath(), null);
    // Only HelloResource is listed so far, so goodbye is not found.
    assertEquals(404, get(servlet, "/goodbye").getStatus());

    write(file, GoodbyeResource.class.getName());
    // Touching the file marks the appended configuration as changed.
    touch(file);
    assertEquals("goodbye", get(servlet, "/goodbye").getContentAsString());
  }

  @Test
  public void servletContextComesBeforeFileSystemAndMissingNamesAreSkipped() throws Exception {
    File onDisk = write(tmp.newFile(), HelloResource.class.getName());
    File root = tmp.newFolder();
    // The same path under the context root. The mock context resolves resources below root, so the
    // servlet reads this copy instead of the file on disk.
    File inContext = write(new File(root, onDisk.getPath()), HelloResource.class.getName());
    MockServletContext context = new MockServletContext("file:" + root.getPath());
    // The second location, no-such-file, must be skipped without failing init.
    RestServlet servlet = start(context, onDisk.getPath() + ";no-such-file", null);
    Object before = context.getAttribute(DEFAULT_ATTRIBUTE);

    touch(onDisk);
    get(servlet, "/hello");
    // The on-disk copy is shadowed by the context copy, so changing it causes no rebuild.
    assertSame(before, context.getAttribute(DEFAULT_ATTRIBUTE));
    touch(inContext);
    get(servlet, "/hello");
    assertNotSame(before, context.getAttribute(DEFAULT_ATTRIBUTE));
  }

  @Test
  public void twoServletsOfOneContextAreKeptApart() throws Exception {
    MockServletContext context = new MockServletContext();
    File fileA = write(tmp.newFile(), HelloResource.class.getName());
    // Both servlets share one context but store their processors under a and b.
    RestServlet a = start(context, fileA.getPath(), "a");
    RestServlet b = start(context, write(tmp.newFile(), HelloResource.class.getName()).getPath(), "b");
    Object beforeA = context.getAttribute("a");
    Object beforeB = context.getAttribute("b");

    touch(fileA);
    get(b, "/hello");
    // Only fileA changed, so a request to b leaves b's processor alone.
    assertSame(beforeB, context.getAttribute("b"));
    get(a, "/hello");
    // The change is picked up on a's own next request.
    assertNotSame(beforeA, context.getAttribute("a"));
  }
}
