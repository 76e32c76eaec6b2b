package org.selrovel.log;

/**
 * Logger writing to java.util.logging.
 */
public final class Logger extends java.util.logging.Logger {

  private Logger(Class<?> clazz) {
    super(clazz.getName(), null);
    // Records go to the root logger's handlers, as none are added here.
    setParent(getLogger(""));
  }

  /**
   * Gets the logger of a class.
   *
   * @param clazz the class
   * @return the logger
   */
  public static Logger get(Class<?> clazz) {
    return new Logger(clazz);
  }

}
