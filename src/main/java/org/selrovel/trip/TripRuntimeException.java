package org.selrovel.trip;

import org.selrovel.common.SelrovelRuntimeException;

/**
 * Runtime exception of the TRIP transport.
 */
public class TripRuntimeException extends SelrovelRuntimeException {

  /**
   * Creates an exception.
   *
   * @param message the message
   * @param cause the cause
   */
  public TripRuntimeException(String message, Throwable cause) {
    // Lets transport failures surface without checked exceptions.
    super(message, cause);
  }

}
