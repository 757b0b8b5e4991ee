/*
 * Keeps reload state for Wink servlets under JRebel, one helper per WinkServletIdentity, held in a
 * synchronized weak map and created lazily by whichever static entry point first names the
 * identity. Applications registered through addApplication supply both the configuration files to
 * watch and the classes to watch. createClassReloadListener snapshots those classes and registers
 * a listener that raises a reloadNeeded flag; checkAndReloadClasses asks the reloader to check
 * that snapshot. isReloadNeeded combines the flag with file-modification checks, and onReload
 * lowers the flag again. Because createMonitoredResources and createClassReloadListener read the
 * application set when called, they only see applications added before them.
 */
package org.zeroturnaround.jrebel.wink;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.servlet.ServletContext;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

import org.apache.wink.common.WinkApplication;
import org.apache.wink.common.internal.application.SimpleWinkApplication;
import org.apache.wink.common.internal.utils.FileLoader;
import org.apache.wink.server.internal.WinkServletIdentity;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.FileResource;

public class WinkHelper {
  private static final Logger LOG = LoggerFactory.getInstance().productPrefix(WinkPlugin.PRODUCT_PREFIX_WINK);

  /**
   * Weak keys let a helper and its listeners be dropped once the servlet identity itself is no
   * longer referenced.
   */
  private static Map<WinkServletIdentity, WinkHelper> instanceMap = Collections.synchronizedMap(new WeakHashMap<WinkServletIdentity, WinkHelper>());

  // strong reference that keeps the weakly registered listener alive
  private ClassEventListener eventListener;
  /**
   * The weak wrapper that was actually handed to the reloader, kept so a later
   * createClassReloadListener call can unregister it before adding a new one.
   */
  private ClassEventListener eventListenerRef;
  /**
   * A HashSet, so adding an application that is already equal to a stored one has no effect.
   */
  private final Set<Application> applications = new HashSet<Application>();
  /**
   * Raised by the listener on any class event and lowered only by onReload.
   */
  private boolean reloadNeeded = false;
  /**
   * A snapshot taken in createClassReloadListener; applications added afterwards are not covered
   * until that method runs again.
   */
  private Class<?>[] reloadableClasses;
  /**
   * Entries are only appended here; nothing in this class removes them, so each
   * createMonitoredResources call adds more.
   */
  private final List<MonitoredResource> monitoredResources = new ArrayList<MonitoredResource>();

  public static void log(String msg) {
    LOG.log(msg);
  }

  /**
   * Every public entry point goes through here, so even a pure query such as isReloadNeeded
   * creates and stores an empty helper for an unseen identity.
   */
  private static WinkHelper getInstance(WinkServletIdentity identity) {
    if (instanceMap.containsKey(identity)) {
      return instanceMap.get(identity);
    }

    WinkHelper helper = new WinkHelper();
    instanceMap.put(identity, helper);

    return helper;
  }

  /**
   * Only SimpleWinkApplication instances contribute, through their private applicationConfigFiles
   * field read by reflection. If that reflective read fails, the method returns, so later
   * applications in the set are skipped as well.
   */
  public static void createMonitoredResources(WinkServletIdentity identity, ServletContext servletContext) {
    LOG.trace("Creating monitored resources");
    WinkHelper helper = getInstance(identity);
    String configFilesStr = null;

    for (Application application : helper.applications) {
      if (!(application instanceof SimpleWinkApplication)) {
        continue;
      }

      try {
        Field applicationConfigFilesField = SimpleWinkApplication.class.getDeclaredField("applicationConfigFiles");
        applicationConfigFilesField.setAccessible(true);
        configFilesStr = (String) applicationConfigFilesField.get(application);
      }
      catch (Exception e) {
        LOG.log("Could not create monitored resources for configuration file(s)");
        LOG.error(e);
        return;
      }

      if (configFilesStr == null) {
        continue;
      }

      // The field holds semicolon-separated names: "/WEB-INF/a.app; b.app" becomes
      // "/WEB-INF/a.app" and, after trimming, "b.app".
      String[] configFileNames = configFilesStr.split(";");
      for (String fileName : configFileNames) {
        fileName = fileName.trim();
        helper.createMonitoredResourceForConfigFile(servletContext, fileName);
      }
    }
  }

  /**
   * Tries the servlet context, then the file system, then class loaders. The first hit wins, so at
   * most one resource is added per name.
   */
  private void createMonitoredResourceForConfigFile(ServletContext servletContext, String fileName) {
    LOG.log("Monitoring configuration in '" + fileName + "'");

    if (fileName == null || fileName.length() == 0) {
      return;
    }

    // look for file in the servlet context
    LOG.trace("Searching for file in servlet context.");
    // Only names with a leading slash are tried as servlet-context paths; an unresolved "/x" falls
    // through and is then tried as an absolute file path.
    if (fileName.startsWith("/")) {
      try {
        URL url = servletContext.getResource(fileName);
        if (url != null) {
          MonitoredResource monitoredResource = new MonitoredResource(ResourceUtil.asResource(url));
          monitoredResources.add(monitoredResource);
          return;
        }
      }
      catch (MalformedURLException e) {
        LOG.error(e);
      }
    }

    // look for file in the file system
    LOG.trace("Searching for file in file system.");
    // A relative name is resolved against the process working directory, per java.io.File.
    File file = new File(fileName);
    if (file.isFile()) {
      Resource resource = new FileResource(file);
      MonitoredResource monitoredResource = new MonitoredResource(resource);
      monitoredResources.add(monitoredResource);
      return;
    }

    // look for file using the thread context classloader
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

    try {
      LOG.trace("Searching for file using thread context classloader.");
      Enumeration<URL> resources = classLoader.getResources(fileName);

      if (!resources.hasMoreElements()) {
        LOG.trace("Searching for file using current classloader.");
        // Falls back to the loader that loaded Wink's FileLoader, and then to the system loader,
        // each time only if the previous lookup found nothing.
        classLoader = FileLoader.class.getClassLoader();
        resources = classLoader.getResources(fileName);
      }

      if (!resources.hasMoreElements()) {
        LOG.trace("Searching for file using system classloader.");
        resources = ClassLoader.getSystemResources(fileName);
      }

      if (resources.hasMoreElements()) {
        // Only the first URL found is monitored, even if several class path entries hold a file of
        // that name.
        URL url = resources.nextElement();
        Resource resource = ResourceUtil.asResource(url);
        MonitoredResource monitoredResource = new MonitoredResource(resource);
        monitoredResources.add(monitoredResource);
      }
      else {
        LOG.log("Could not create monitored resource for configuration file '" + fileName + "'");
      }
    }
    catch (IOException e) {
      LOG.log("Could not create monitored resources for configuration file(s)");
      LOG.error(e);
      return;
    }
  }

  /**
   * Stores the application only; listener and monitored files pick it up only when their creating
   * methods run later.
   */
  public static void addApplication(WinkServletIdentity identity, Application application) {
    LOG.log("Adding application of type " + application.getClass().getName());
    WinkHelper helper = getInstance(identity);
    helper.applications.add(application);
  }

  /**
   * Each snapshotted class is passed to the reloader; a reload it triggers fires the listener,
   * which raises reloadNeeded.
   */
  public static void checkAndReloadClasses(WinkServletIdentity identity) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Checking and reloading classes");
    }
    WinkHelper helper = getInstance(identity);
    Reloader reloader = ReloaderFactory.getInstance();
    // Stays null until createClassReloadListener has run for this identity.
    if (helper.reloadableClasses != null) {
      for (Class<?> reloadableClass : helper.reloadableClasses) {
        reloader.checkAndReload(reloadableClass);
      }
    }
  }

  public static boolean isReloadNeeded(WinkServletIdentity identity) {
    LOG.log("Checking if reload needed");

    WinkHelper helper = getInstance(identity);
    boolean result = helper.reloadNeeded;

    for (MonitoredResource monitoredResource : helper.monitoredResources) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("Checking monitored resource " + monitoredResource);
      }
      // modified() is evaluated before the OR, so every resource is checked even after an earlier
      // one already reported a change.
      boolean resourceModified = monitoredResource.modified();
      result = result || resourceModified;
      if (resourceModified) {
        LOG.log("Resource '" + monitoredResource.toString() + "' was modified");
      }
    }

    return result;
  }

  /**
   * Clears only the class flag; file changes are judged afresh by the monitored resources on the
   * next check.
   */
  public static void onReload(WinkServletIdentity identity) {
    WinkHelper helper = getInstance(identity);
    helper.reloadNeeded = false;
  }

  /**
   * Calling this again replaces the previous listener: the class snapshot is retaken, the old weak
   * wrapper is removed, and a new one is registered for the new snapshot.
   */
  public static void createClassReloadListener(WinkServletIdentity identity) {

    LOG.log("Creating class reload listener");
    final WinkHelper helper = getInstance(identity);
    helper.reloadableClasses = helper.getReloadableClasses();
    ClassEventListener listener = new ClassEventListener() {
      // The event type is ignored; any event for a watched class requests a reload.
      public void onClassEvent(int eventType, Class klass) {
        LOG.log("Class " + klass.getName() + " reloaded, setting reloadNeeded to true");
        helper.reloadNeeded = true;
      }

      public int priority() {
        return 0;
      }
    };

    Reloader reloader = ReloaderFactory.getInstance();

    if (helper.eventListenerRef != null) {
      LOG.trace("Removing old reload listener");
      reloader.removeClassReloadListener(helper.eventListenerRef);
    }

    // The reloader gets only a weak wrapper. The strong reference stored in eventListener keeps
    // the listener alive as long as this helper, which lives as long as its identity key.
    ClassEventListener listenerRef = WeakUtil.weakCEL(listener);
    reloader.addClassReloadListener(helper.reloadableClasses, listenerRef);

    helper.eventListener = listener;
    helper.eventListenerRef = listenerRef;
    LOG.trace("Reload listener created");
  }

  /**
   * The servlet pattern of the class's @ApplicationPath, or null without one: its value encoded by
   * the server's own encoder (handed in, as the plug-in can't link to it), ending in "/*".
   */
  public static String getApplicationPathValue(Class<?> klass, Class<?> uriEncoder) throws Exception {
    ApplicationPath applicationPath = klass.getAnnotation(ApplicationPath.class);
    if (applicationPath == null) {
      return null;
    }
    // encodePath is invoked reflectively with a null target, so it must be a static method taking
    // a String and a boolean; any reflective failure propagates to the caller.
    String path = (String) uriEncoder.getMethod("encodePath", String.class, boolean.class).invoke(null, applicationPath.value(), false);
    if (!path.endsWith("/") && !path.endsWith("/*")) {
      path += "/";
    }
    return path.endsWith("*") ? path : path + "*";
  }

  /**
   * Collects each application's own class, its getClasses() set, the classes of its singletons
   * and, for WinkApplication, the classes of its instances. Null sets are skipped, and the HashSet
   * removes duplicates across applications.
   */
  private Class<?>[] getReloadableClasses() {
    Set<Class<?>> classes = new HashSet<Class<?>>();
    for (Application application : applications) {
      classes.add(application.getClass());
      Set<Class<?>> appClasses = application.getClasses();
      if (appClasses != null) {
        classes.addAll(appClasses);
      }
      Set<Object> appSingletons = application.getSingletons();
      if (appSingletons != null) {
        for (Object singleton : appSingletons) {
          classes.add(singleton.getClass());
        }
      }
      if (application instanceof WinkApplication) {
        WinkApplication winkApplication = (WinkApplication) application;
        Set<Object> appInstances = winkApplication.getInstances();
        if (appInstances != null) {
          for (Object instance : appInstances) {
            classes.add(instance.getClass());
          }
        }
      }
    }
    // The array is filled in HashSet iteration order, which is unspecified.
    Class<?>[] classArr = new Class[classes.size()];
    int index = 0;
    for (Class<?> reloadableClass : classes) {
      classArr[index] = reloadableClass;
      index++;
    }
    return classArr;
  }
}
