package org.selrovel.trip;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * A component of an object transported by its values, read through a public getter.
 *
 * @param <T> the object's type
 * @param <V> the component's type
 */
public final class TripComponent<T, V> implements Serializable {

  private final String name;
  /**
   * Transient, so only the name travels; on the reading side the getter is null.
   */
  private final transient Method getter;

  TripComponent(Method getter) {
    this.getter = getter;
    // getNextException gives nextException; the getter pattern in Transport ensures the name is
    // longer than "get".
    name = Character.toLowerCase(getter.getName().charAt(3)) + getter.getName().substring(4);
  }

  /**
   * Gets the name.
   *
   * @return the getter's name less "get", first letter lowered
   */
  public String getName() {
    return name;
  }

  Object read(T object) throws ReflectiveOperationException {
    return getter.invoke(object);
  }

}
