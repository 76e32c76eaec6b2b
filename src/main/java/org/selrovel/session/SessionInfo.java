package org.selrovel.session;

import java.io.Serializable;

import org.selrovel.common.EncryptedProperties;

/**
 * Information on a server or client session.
 */
public class SessionInfo implements Serializable {

  /**
   * Travels with the session info when it is passed as an argument of invoke.
   */
  private final EncryptedProperties properties;

  /**
   * Creates a session info.
   *
   * @param properties the properties
   */
  public SessionInfo(EncryptedProperties properties) {
    this.properties = properties;
  }

  /**
   * Gets the properties.
   *
   * @return the properties
   */
  public EncryptedProperties getProperties() {
    return properties;
  }

}
