package example;

import java.net.InetSocketAddress;

import org.apache.wink.server.internal.servlet.RestServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Serves the resource classes listed in application.txt with Wink's RestServlet on
 * 127.0.0.1, at the port of the system property example.port (8080 by default).
 */
public class Main {

  public static void main(String[] args) throws Exception {
    // Integer.getInteger returns 8080 when the property is unset or is not a valid integer.
    int port = Integer.getInteger("example.port", 8080);
    Server server = new Server(new InetSocketAddress("127.0.0.1", port));
    ServletContextHandler context = new ServletContextHandler();
    ServletHolder holder = context.addServlet(RestServlet.class, "/*");
    holder.setInitParameter("applicationConfigLocation", "application.txt");
    server.setHandler(context);
    server.start();
    System.out.println("Serving http://127.0.0.1:" + port + "/hello");
    // join blocks until the server stops. Without it, main would return right after start.
    server.join();
  }
}
