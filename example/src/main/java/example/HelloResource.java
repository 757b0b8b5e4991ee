/*
 * Answers GET requests on the hello path with the plain line hello.
 */
package example;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

@Path("hello")
public class HelloResource {

  @GET
  public String get() {
    return "hello\n";
  }
}
