// Stand-in for Liberty's annotation targets: reads the class files under the module's class
// directories (its seed classes) for a class-level annotation.
package com.ibm.wsspi.anno.targets;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;

import org.zeroturnaround.javarebel.support.ResourceUtils;

public class AnnotationTargets_Targets {

  public static final int POLICY_SEED = 1;

  private final Collection<URL> roots;

  public AnnotationTargets_Targets(Collection<URL> roots) {
    this.roots = roots;
  }

  /**
   * The policy argument is ignored, so classes under every root count, whereas Liberty selects
   * classes by the given scan policy.
   */
  public Set<String> getAnnotatedClasses(String annotationName, int policy) throws IOException {
    Set<String> result = new HashSet<String>();
    for (URL root : roots) {
      collect(ResourceUtils.getFile(root), annotationName, result);
    }
    return result;
  }

  private static void collect(File file, String annotationName, Set<String> result) throws IOException {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        collect(child, annotationName, result);
      }
    }
    else if (file.getName().endsWith(".class")) {
      DataInputStream in = new DataInputStream(new FileInputStream(file));
      try {
        ClassFile classFile = new ClassFile(in);
        AnnotationsAttribute annotations = (AnnotationsAttribute) classFile.getAttribute(AnnotationsAttribute.visibleTag);
        if (annotations != null && annotations.getAnnotation(annotationName) != null) {
          result.add(classFile.getName());
        }
      }
      finally {
        in.close();
      }
    }
  }
}
