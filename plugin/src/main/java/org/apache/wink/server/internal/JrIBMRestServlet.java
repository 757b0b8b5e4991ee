package org.apache.wink.server.internal;

/**
 * Marks an IBM RestServlet that the plug-in has patched.
 */
public interface JrIBMRestServlet {
}
