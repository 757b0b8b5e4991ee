/*
 * Answers GET requests on the goodbye path with the plain line goodbye.
 */
package example;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

@Path("goodbye")
public class GoodbyeResource {

  @GET
  public String get() {
    return "goodbye\n";
  }
}
