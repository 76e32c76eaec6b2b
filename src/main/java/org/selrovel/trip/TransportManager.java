package org.selrovel.trip;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the transports of this JVM, one per host and port.
 */
public final class TransportManager {

  private static final TransportManager INSTANCE = new TransportManager();

  private final Map<String, Transport> transports = new HashMap<>();

  /**
   * Gets the manager.
   *
   * @return the manager of this JVM
   */
  public static TransportManager getInstance() {
    return INSTANCE;
  }

  /**
   * Gets the transport for a URI's host and port.
   *
   * @param uri the URI
   * @return the transport
   */
  public synchronized Transport requestTransport(URI uri) {
    // Keyed by authority, so URIs differing only in path share one transport and one registry.
    return transports.computeIfAbsent(uri.getAuthority(), key -> new Transport(uri));
  }

  /**
   * Closes all transports and forgets them.
   */
  public synchronized void closeAllTransports() {
    // A failing close throws here, leaving the remaining transports open and the map uncleared.
    transports.values().forEach(Transport::close);
    transports.clear();
  }

}
