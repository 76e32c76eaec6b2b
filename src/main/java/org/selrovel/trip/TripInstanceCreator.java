package org.selrovel.trip;

import java.util.Map;

/**
 * Creates the objects of a type read from a transport.
 *
 * @param <T> the type
 */
public interface TripInstanceCreator<T> {

  /**
   * Creates an object.
   *
   * @param type the type
   * @return the object
   */
  T create(Class<T> type);

  /**
   * Creates an object from its components' values.
   *
   * @param type the type
   * @param values the values by component
   * @return the object
   */
  T create(Class<T> type, Map<TripComponent<T, ?>, Object> values);

  /**
   * Tells whether objects are created from their components' values.
   *
   * @param clazz the type
   * @return false unless overridden
   */
  default boolean isCreationFromValuesSupported(Class<T> clazz) {
    // With false, values sent with the object are ignored and create(type) is used.
    return false;
  }

}
