package org.selrovel.trip;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The objects that a transport serves, by name.
 */
public class Registry {

  /**
   * Concurrent, because serving threads look up while sessions register and unregister.
   */
  private final Map<String, Object> objects = new ConcurrentHashMap<>();

  /**
   * Registers an object.
   *
   * @param object the object
   * @param name the name that clients call it by
   */
  public void register(Object object, String name) {
    // Registering a name twice keeps only the last object.
    objects.put(name, object);
  }

  /**
   * Looks up an object.
   *
   * @param name the name
   * @return the object, null if none
   */
  public Object lookup(String name) {
    return objects.get(name);
  }

  /**
   * Unregisters an object.
   *
   * @param name the name
   */
  public void unregister(String name) {
    // Unknown names are ignored.
    objects.remove(name);
  }

}
