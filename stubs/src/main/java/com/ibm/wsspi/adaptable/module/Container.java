// Stand-in for Liberty's module container: its root URLs, adaptable to the module's annotations
// and to its web application configuration.
package com.ibm.wsspi.adaptable.module;

import java.net.URL;
import java.util.Collection;

import com.ibm.ws.container.service.annotations.WebAnnotations;
import com.ibm.wsspi.webcontainer.webapp.WebAppConfig;

public class Container {

  private final Collection<URL> urls;
  private final WebAppConfig webAppConfig;

  public Container(Collection<URL> urls, WebAppConfig webAppConfig) {
    this.urls = urls;
    this.webAppConfig = webAppConfig;
  }

  public Collection<URL> getURLs() {
    return urls;
  }

  public <T> T adapt(Class<T> type) {
    if (type == WebAnnotations.class) {
      return type.cast(new WebAnnotations(urls));
    }
    return type == WebAppConfig.class ? type.cast(webAppConfig) : null;
  }
}
