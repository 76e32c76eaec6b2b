package org.selrovel.trip;

/**
 * Names the type that a {@link TripInstanceCreator} creates.
 */
public @interface TripInstanceCreatorService {

  /**
   * Gets the type.
   *
   * @return the type created
   */
  Class<?> value();

}
