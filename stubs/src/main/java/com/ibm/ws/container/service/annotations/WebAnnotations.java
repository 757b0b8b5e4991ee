// Stand-in for Liberty's web module annotations.
package com.ibm.ws.container.service.annotations;

import java.net.URL;
import java.util.Collection;

import com.ibm.wsspi.anno.targets.AnnotationTargets_Targets;

public class WebAnnotations {

  private final Collection<URL> roots;

  public WebAnnotations(Collection<URL> roots) {
    this.roots = roots;
  }

  public AnnotationTargets_Targets getAnnotationTargets() {
    return new AnnotationTargets_Targets(roots);
  }
}
