package org.selrovel.common;

import java.util.Properties;

/**
 * Properties that can be looked up ignoring case.
 */
public class EncryptedProperties extends Properties {

  /**
   * Gets the value of the key matched ignoring case.
   *
   * @param key the key
   * @return the value, null if none
   */
  public String getPropertyIgnoreCase(String key) {
    // Scans every string key, so each lookup is linear; if keys differ only by case, which value
    // is returned is not fixed.
    return stringPropertyNames().stream().filter(key::equalsIgnoreCase).findAny().map(this::getProperty).orElse(null);
  }

}
