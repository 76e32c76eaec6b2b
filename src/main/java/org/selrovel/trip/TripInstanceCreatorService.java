package org.selrovel.trip;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the type that a {@link TripInstanceCreator} creates.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface TripInstanceCreatorService {

  /**
   * Gets the type.
   *
   * @return the type created
   */
  Class<?> value();

}
