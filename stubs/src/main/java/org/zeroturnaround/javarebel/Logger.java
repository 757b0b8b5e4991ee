// Stand-in for the host agent's SDK: its logger. Prints with its prefix; trace only when the
// system property rebel.log.trace is true. Generated code can't call varargs, hence the
// fixed-arity info overloads, whose "{}" take the arguments in turn.
package org.zeroturnaround.javarebel;

public class Logger {

  private final String prefix;

  Logger(String prefix) {
    this.prefix = prefix;
  }

  public Logger productPrefix(String prefix) {
    return new Logger(prefix);
  }

  public boolean isTraceEnabled() {
    return Boolean.getBoolean("rebel.log.trace");
  }

  public void trace(String msg) {
    if (isTraceEnabled()) {
      print("TRACE", msg);
    }
  }

  public void log(String msg) {
    print("", msg);
  }

  public void info(String msg) {
    print("INFO", msg);
  }

  public void info(String msg, Object arg) {
    info(msg.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg))));
  }

  public void info(String msg, Object arg1, Object arg2) {
    info(msg.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg1))), arg2);
  }

  public void warn(String msg) {
    print("WARN", msg);
  }

  public void error(Throwable t) {
    error(String.valueOf(t), t);
  }

  public void error(String msg, Throwable t) {
    print("ERROR", msg);
    t.printStackTrace();
  }

  public StopWatch createStopWatch(String name) {
    return new StopWatch(this, name);
  }

  private void print(String level, String msg) {
    System.out.println((prefix == null ? "" : "[" + prefix + "] ") + (level.isEmpty() ? "" : level + " ") + msg);
  }
}
