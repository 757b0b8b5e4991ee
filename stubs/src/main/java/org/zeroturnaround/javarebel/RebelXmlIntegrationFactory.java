// Stand-in for the host agent's SDK: reads the class directories a rebel.xml names.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class RebelXmlIntegrationFactory {

  private static final RebelXmlIntegrationFactory INSTANCE = new RebelXmlIntegrationFactory();

  public static RebelXmlIntegrationFactory getInstance() {
    return INSTANCE;
  }

  /** The dir entries of the rebel.xml in the given root, or null where it has none. */
  public RebelSource[] getRebelClassPathSources(URL root) {
    File rebelXml = new File(ResourceUtils.getFile(root), "rebel.xml");
    if (!rebelXml.isFile()) {
      return null;
    }
    try {
      NodeList dirs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(rebelXml).getElementsByTagName("dir");
      RebelSource[] sources = new RebelSource[dirs.getLength()];
      for (int i = 0; i < sources.length; i++) {
        String name = ((org.w3c.dom.Element) dirs.item(i)).getAttribute("name");
        sources[i] = new RebelSource(new File(name));
      }
      return sources;
    }
    catch (Exception e) {
      throw new IllegalStateException("Could not read " + rebelXml, e);
    }
  }
}
