package org.selrovel.trip;

import java.io.Serializable;

/**
 * A component of an object transported by its values, read through a public getter.
 *
 * @param <T> the object's type
 * @param <V> the component's type
 */
public final class TripComponent<T, V> implements Serializable {

  private final String name;

  TripComponent(String getter) {
    // getSQLState gives "sQLState", as SQLExceptionInstanceCreator reads it
    name = Character.toLowerCase(getter.charAt(3)) + getter.substring(4);
  }

  /**
   * Gets the name.
   *
   * @return the getter's name less "get", first letter lowered
   */
  public String getName() {
    return name;
  }

}
