package com.velledex.core;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import com.velledex.core.logging.LoggerFactory2;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

/** Holds utility function and category switches for debug logging */
public class Diagnostics {
  private static final Logger log =
      LoggerFactory2.INSTANCE.getLogger(Diagnostics.class.getSimpleName());

  private static boolean debugEnabled;
  private static final boolean adminEnabled;
  // This is for when J2OBJC is not the underlying platform.
  private static boolean androidEnabled;

  static {
    // If the environment variable or system property DEBUG is "true", enable debug logging.
    String debug = System.getenv("DEBUG");
    // The environment variable takes precedence; the system property is read only when the
    // variable is absent.
    if (debug == null) {
      debug = System.getProperty("DEBUG");
    }
    // Any value other than a case-insensitive "true" leaves the flag off.
    debugEnabled = debug != null && debug.equalsIgnoreCase("true");

    // If the environment variable or system property MOBO_ADMIN is "true", turn on admin mode.
    String admin = System.getenv("MOBO_ADMIN");
    if (admin == null) {
      admin = System.getProperty("MOBO_ADMIN");
    }
    // The flag is final and read once at class load, so admin mode cannot change at runtime.
    adminEnabled = admin != null && admin.equalsIgnoreCase("true");

    String android = System.getenv("ANDROID");
    if (android == null) {
      android = System.getProperty("ANDROID");
    }
    // This flag is not read anywhere in the shown code.
    androidEnabled = android != null && android.equalsIgnoreCase("true");
  }

  private Diagnostics() {
  }

  public static boolean isDebugEnabled() {
    return debugEnabled;
  }

  public static void setDebugEnabled(boolean enabled) {
    debugEnabled = enabled;
  }

  public static void enableAndroid() {
    androidEnabled = true;
  }

  /** Logs an assertion error if the condition failed; throws it when debugging is enabled. */
  public static boolean check(boolean cond) {
    return checkCondition(cond, "Condition failed");
  }

  /** Logs an assertion error if the condition failed; throws it when debugging is enabled. */
  public static boolean checkCondition(boolean cond, String msg) {
    // The return value is false when the condition failed and no exception is thrown, so callers
    // can use it to detect a failed condition.
    if (cond) {
      return true;
    }
    AssertionError ae = new AssertionError(msg);
    log.error("ASSERTION", ae);
    // Throwing only in debug mode keeps release builds running after a failed check, which is
    // logged instead.
    if (debugEnabled) {
      throw ae;
    } else {
      // No crash.
      return false;
    }
  }

  /** A one-line state for logs: time, calling thread and heap in use. */
  public static String snapshot() {
    Runtime rt = Runtime.getRuntime();
    return "time=" + System.currentTimeMillis() + " thread=" + Thread.currentThread().getName()
        + " heapUsed=" + (rt.totalMemory() - rt.freeMemory());
  }

  /** Dumps all threads to a path for debugging. */
  public static void dumpThreads(String outputPath) throws IOException {
    // The snapshot is taken once, so threads started during the dump are not included.
    Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
    StringBuilder result = new StringBuilder();
    for (Map.Entry<Thread, StackTraceElement[]> t : traces.entrySet()) {
      result.append("Thread id=").append(t.getKey().getId());
      result.append(" state=").append(t.getKey().getState());
      result.append(" name=").append(t.getKey().getName());
      result.append('\n');
      for (StackTraceElement se : t.getValue()) {
        result.append("  ").append(se.toString()).append('\n');
      }
    }
    String threads = result.toString();
    FileUtils.writeStringToFile(new File(outputPath), threads);
  }
}
