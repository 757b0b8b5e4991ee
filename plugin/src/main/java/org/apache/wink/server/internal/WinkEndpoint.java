/*
 * Watches an application endpoint's class directories and its application class, and before each
 * request asks the endpoint to rescan if either has changed. The constructor loads the application
 * class through the endpoint's context class loader and registers a class-reload listener for it.
 * It also builds one directory watcher per source root and registers itself as a request listener.
 * onClassEvent only raises reloadNeeded, and beforeRequest consumes that flag together with the
 * watcher state by calling jrRescan. jrRescan can call back into rescan here, which collects @Path
 * and @Provider class names by reading class files under the stored roots.
 */
package org.apache.wink.server.internal;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.bytecode.AnnotationsAttribute;
import org.zeroturnaround.bundled.javassist.bytecode.ClassFile;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.Watcher;
import org.zeroturnaround.jrebel.wink.WinkPlugin;

public class WinkEndpoint implements RequestListener, ClassEventListener, JrScanner {

    private static final Logger log = LoggerFactory.getInstance().productPrefix(WinkPlugin.PRODUCT_PREFIX_WINK);

    private final JrJaxRsWebEndpoint endpoint;

    /**
     * Null when the constructor could not load the class; beforeRequest then skips checkAndReload.
     */
    private final Class<?> applicationClass;

    private final Watcher watcher;

    /**
     * Filled once by the constructor and then walked by rescan. If building the roots fails
     * partway, it keeps the roots added before the failure.
     */
    private final List<File> roots = new ArrayList<File>();

    /**
     * Volatile so that a write from onClassEvent is visible to whichever thread runs
     * beforeRequest.
     */
    private volatile boolean reloadNeeded = false;

    public WinkEndpoint(JrJaxRsWebEndpoint endpoint) {
        if (endpoint == null)
            throw new IllegalArgumentException();
        Class<?> klass;
        try {
            klass = endpoint.jrGetAppContextClassLoader().loadClass(endpoint.jrGetAppClassName());

            // Registered only if loadClass succeeds; on failure no reload listener exists and
            // applicationClass is set to null below.
            ReloaderFactory.getInstance().addClassReloadListener(klass, WeakUtil.weakCEL(this));
        } catch (Exception e) {
            klass = null;
            log.error("failed to load endpoint class " + endpoint.jrGetAppClassName(), e);
        }
        applicationClass = klass;
        List<DirWatcher> watchersList = new ArrayList<DirWatcher>();
        try {
            // If getSourceRoots or DirWatcher.make throws, the loop stops, but the watchers made
            // so far are still combined and the request listener is still registered.
            for (File root : getSourceRoots(endpoint)) {
                roots.add(root);
                watchersList.add(DirWatcher.make(root, ClassFilePathFilter.INSTANCE));
            }
        } catch (Exception e) {
            log.error("failed to create dirwatchers for " + endpoint.jrGetAppClassName(), e);
        }
        this.endpoint = endpoint;
        this.watcher = MultiWatcher.make(watchersList);
        RequestIntegrationFactory.getInstance().addRequestListener(WeakUtil.weak(this));
    }

    /**
     * With module roots, each URL maps to its rebel classpath source directories when any exist,
     * otherwise to the URL's own directory. Example: one root with two sources plus one plain
     * directory gives three roots. When module roots are null or empty, every rebel URL of the
     * context class loader is added unchecked.
     */
    private List<File> getSourceRoots(JrJaxRsWebEndpoint endpoint) {
        List<File> result = new ArrayList<File>();
        Collection<URL> roots = endpoint.jrGetModuleRoots();
        if (roots != null && roots.size() > 0) {
            for (URL url : roots) {     
                RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url);
                if (sources != null) {
                    for (RebelSource source : sources) {
                        result.add(source.getDir());
                    }                    
                } else {
                    File rootAsFile = ResourceUtils.getFile(url);
                    // Drops plain files and any path containing .overlay.
                    if (rootAsFile.isDirectory() && !rootAsFile.getPath().contains(".overlay")) {
                        result.add(rootAsFile);
                    }
                }
            }                           
        } else {
            URL[] urls = IntegrationFactory.getInstance().getRebelURLs(endpoint.jrGetAppContextClassLoader());
            if (urls != null) {
                for (URL url : urls) {
                    log.info("Add rebel source '{}'", url);
                    result.add(ResourceUtils.getFile(url));
                }
            } 
        }
        log.info("wink roots " + result);
        return result;
    }

    /**
     * Any event type for the class sets the flag; only the class name is used, for logging.
     */
    public void onClassEvent(int eventType, Class<?> klass) {
        log.info("Class {} reloaded, setting reloadNeeded to true", klass.getName());
        reloadNeeded = true;
    }

    public boolean rawRequest(Object context, Object request, Object response) {
        // Always returns false without touching its arguments.
        return false;
    }

    /**
     * checkAndReload runs first, so a class reload it triggers can set reloadNeeded before the
     * flag is tested below. The flag is cleared before the rescan, so a reload during it is
     * rescanned before the next request.
     */
    public void beforeRequest() {
        if (applicationClass != null) {
            ReloaderFactory.getInstance().checkAndReload(applicationClass);
        }
        if (watcher.hasChanged() || reloadNeeded) {
            reloadNeeded = false;
            endpoint.jrRescan();
        }
    }

    /**
     * Adds the classes under the class directories that are annotated @Path or @Provider, read
     * from their class files.
     */
    public void rescan(Set<String> providerAndPathClassNames) {
        for (File root : roots) {
            collect(root, providerAndPathClassNames);
        }
    }

    /**
     * Walks depth-first. listFiles returns null for a non-directory, or for a directory it cannot
     * list, so those paths go to the class-file filter instead.
     */
    private void collect(File file, Set<String> names) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                collect(child, names);
            }
        } else if (ClassFilePathFilter.INSTANCE.accept(file)) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                ClassFile classFile = new ClassFile(in);
                // Only runtime-visible annotations are checked; names go into the caller's set, so
                // a class found under two roots is stored once.
                AnnotationsAttribute annotations = (AnnotationsAttribute) classFile.getAttribute(AnnotationsAttribute.visibleTag);
                if (annotations != null && (annotations.getAnnotation("javax.ws.rs.Path") != null
                        || annotations.getAnnotation("javax.ws.rs.ext.Provider") != null)) {
                    names.add(classFile.getName());
                }
            } catch (IOException e) {
                // An unreadable file is logged and skipped, and the walk goes on.
                log.error("failed to read " + file, e);
            }
        }
    }

    public void requestFinally() {
    }

    public int priority() {
        return 1;
    }

}
