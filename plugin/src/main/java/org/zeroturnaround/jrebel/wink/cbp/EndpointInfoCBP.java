/*
 * Processes the endpoint info class with Javassist. The added jrScanner field starts null, so
 * setScanner must be called before rescan, or rescan fails when it dereferences the field.
 */
package org.zeroturnaround.jrebel.wink.cbp;

import org.apache.wink.server.internal.JrEndpoint;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes the endpoint info a JrEndpoint that can rescan its provider and path classes
 * through an attached JrScanner.
 */
public class EndpointInfoCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
        // Lets the source strings below name JrScanner without its package.
        cp.importPackage("org.apache.wink.server.internal");
        ctClass.addInterface(cp.get(JrEndpoint.class.getName()));
        ctClass.addField(CtField.make("JrScanner jrScanner = null;", ctClass));
        ctClass.addMethod(CtNewMethod.make("public void setScanner(JrScanner jrScanner) {" +
            "  this.jrScanner = jrScanner;" +
            "}", ctClass));
        // Passes the class's own providerAndPathClassNames field, which the scanner fills in
        // place.
        ctClass.addMethod(CtNewMethod.make("public void rescan() {" +
                "  jrScanner.rescan(providerAndPathClassNames);" +
                "}", ctClass));
    }

}
