// Stand-in for the host agent's SDK: a processor whose result the host may cache. The stand-in
// agent keeps no cache, so this adds nothing to its superclass.
package org.zeroturnaround.javarebel.integration.support;

public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {
}
