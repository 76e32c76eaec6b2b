package org.selrovel.common;

/**
 * Runtime exception of Selrovel.
 */
public class SelrovelRuntimeException extends RuntimeException {

  /**
   * Creates an exception.
   *
   * @param message the message
   */
  public SelrovelRuntimeException(String message) {
    // Used where there is no underlying exception to carry.
    super(message);
  }

  /**
   * Creates an exception.
   *
   * @param message the message
   * @param cause the cause
   */
  public SelrovelRuntimeException(String message, Throwable cause) {
    // Keeps the cause so wrapped failures still show their origin.
    super(message, cause);
  }

}
