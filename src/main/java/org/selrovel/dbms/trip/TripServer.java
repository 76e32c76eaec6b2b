package org.selrovel.dbms.trip;

import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Map;
import java.util.TreeMap;

import org.selrovel.common.EncryptedProperties;
import org.selrovel.common.StringHelper;
import org.selrovel.common.SelrovelRuntimeException;
import org.selrovel.log.Logger;
import org.selrovel.session.SessionInfo;
import org.selrovel.trip.Transport;
import org.selrovel.trip.TransportManager;
import org.selrovel.trip.TripRuntimeException;

/**
 * Controller for Selrovel TRIP DBMS-servers.
 * <p>
 * The server is configured by properties:
 * <p>
 * A TRIP-server must have at least one URI in order to know how to bind it's services.
 *
 * <pre>{@code
 *     service=trip://127.0.0.1:port          | URI (multiple=false, default)
 *     service_01=trip://hostname:port        | URI (multiple=true, sorted by name)
 *     service_backup=trip://hostname:port    | URI (multiple=true, sorted by name)
 * }</pre>
 *
 * Any number of URIs may be configured by enumerating service entries.
 * <p>
 * The optional entries:
 * <pre>{@code
 *     timeout=30                             | timeout in minutes (default 30)
 *     timeoutinterval=1000                   | timeout check interval in millisecs (default 1000)
 *     connectionclass=MyDbConnection         | the connection class (must be derived from <tt>RemoteDbConnection</tt>; optional)
 * }</pre>
 *
 */
public class TripServer {

  /**
   * connection class property key.
   */
  public static final String CONNECTION_CLASS = "connectionclass";

  /**
   * key for a single server URI property.
   */
  public static final String SINGLE_SERVICE = "service";

  /**
   * key prefix for multiple server URIs property.
   */
  public static final String MULTI_SERVICE = "service_";

  /**
   * timeout property key.
   */
  public static final String TIMEOUT = "timeout";

  /**
   * timeout check interval property key.
   */
  public static final String TIMEOUT_INTERVAL = "timeoutinterval";

  private static final long DEFAULT_CHECK_INTERVAL = 1000L;
  private static final int DEFAULT_SESSION_TIMEOUT = 30;

  private static final Logger LOGGER = Logger.get(TripServer.class);



  private final SessionInfo sessionInfo;            // the server info
  private final Map<String, URI> services;          // the services to be bound
  private Class<? extends RemoteDbConnection> connectionClass;  // the remote connection class
  private int sessionTimeout;                       // timeout in minutes
  private long sessionTimeoutCheckInterval;         // interval


  /**
   * Creates a TRIP server.
   * <p>
   * The connection class must be configured in the server properties with the {@link #CONNECTION_CLASS} attribute.
   *
   * @param serverInfo the serverInfo
   */
  public TripServer(SessionInfo serverInfo) {
    this(serverInfo, null);
  }

  /**
   * Creates a TRIP server.
   *
   * @param serverInfo the serverInfo
   * @param connectionClass the connection class, null to read from configuration
   */
  public TripServer(SessionInfo serverInfo, Class<? extends RemoteDbConnection> connectionClass) {
    this.sessionInfo = serverInfo;
    this.connectionClass = connectionClass;

    // check optional connection class
    EncryptedProperties props = serverInfo.getProperties();
    // A configured class overrides the one passed to the constructor; the cast is unchecked, so a
    // wrong type only fails later in start.
    String val = props.getPropertyIgnoreCase(CONNECTION_CLASS);
    if (val != null) {
      try {
        this.connectionClass = (Class<? extends RemoteDbConnection>) Class.forName(val);
      }
      catch (ClassNotFoundException ex) {
        throw new SelrovelRuntimeException("connection class '" + val + "' not found");
      }
    }

    // check timeout and timeout check interval
    val = props.getPropertyIgnoreCase(TIMEOUT);
    if (val != null) {
      // A non-numeric value throws NumberFormatException from the constructor.
      sessionTimeout = Integer.parseInt(val);
    }
    else {
      sessionTimeout = DEFAULT_SESSION_TIMEOUT;
    }

    val = props.getPropertyIgnoreCase(TIMEOUT_INTERVAL);
    if (val != null) {
      sessionTimeoutCheckInterval = Long.parseLong(val);
    }
    else {
      sessionTimeoutCheckInterval = DEFAULT_CHECK_INTERVAL;
    }

    services = new TreeMap<>();

    // services
    for (String key : props.stringPropertyNames()) {
      boolean multi = key.startsWith(MULTI_SERVICE);
      if (multi || key.equals(SINGLE_SERVICE)) {
        String config = props.getProperty(key);
        if (StringHelper.isAllWhitespace(config)) {
          LOGGER.warning("ignoring empty service URI for key '" + key + "'");
        }
        else {
          // The plain service key maps to the empty name, so in the sorted map it is started
          // before every "service_" entry, e.g. "service_01" becomes "01".
          String subname = multi ? key.substring(MULTI_SERVICE.length()) : "";
          try {
            // A second key with the same name would overwrite the first; a malformed URI aborts
            // construction.
            services.put(subname, URI.create(config));
          }
          catch (IllegalArgumentException ix) {
            throw new SelrovelRuntimeException("malformed service URI '" + config + "'", ix);
          }
        }
      }

    }
  }


  /**
   * Starts a server configured by a properties file.
   *
   * @param args the properties file, server.properties if none
   * @throws IOException if the file cannot be read
   */
  public static void main(String[] args) throws IOException {
    EncryptedProperties props = new EncryptedProperties();
    try (FileReader reader = new FileReader(args.length > 0 ? args[0] : "server.properties")) {
      props.load(reader);
    }
    TripServer server = new TripServer(new SessionInfo(props));
    Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    server.start();
  }


  /**
   * Gets the server info.
   *
   * @return the server info
   */
  public SessionInfo getSessionInfo() {
    return sessionInfo;
  }

  /**
   * Gets the session timeout in minutes.
   *
   * @return the timeout
   */
  public int getSessionTimeout() {
    return sessionTimeout;
  }

  /**
   * Sets the session timeout in minutes after the last request.<br>
   * An inactive session will be closed by the server after this time.
   *
   * @param sessionTimeout the timeout in minutes
   */
  public void setSessionTimeout(int sessionTimeout) {
    this.sessionTimeout = sessionTimeout;
  }

  /**
   * Gets the interval for checking outdated sessions in milliseconds.
   *
   * @return the check interval
   */
  public long getSessionTimeoutCheckInterval() {
    return sessionTimeoutCheckInterval;
  }

  /**
   * Sets the interval for checking outdated sessions in milliseconds.
   *
   * @param sessionTimeoutCheckInterval the interval
   */
  public void setSessionTimeoutCheckInterval(long sessionTimeoutCheckInterval) {
    this.sessionTimeoutCheckInterval = sessionTimeoutCheckInterval;
  }

  /**
   * Starts the TRIP server.
   * <p>
   * Will bind the services and returns. Use {@link #stop()} to stop the server.
   */
  public void start() {
    LOGGER.info("TRIP-server " + getClass().getName() + " starting...");
    for (Map.Entry<String, URI> serviceEntry : services.entrySet()) {
      String name = serviceEntry.getKey();
      URI uri = serviceEntry.getValue();
      LOGGER.info("starting transport" + (name.isEmpty() ? ": " : " '" + name + "': ") + uri);

      try {
        // A transport already accepting, for instance shared by another service URI, is not asked
        // to accept again.
        Transport transport = TransportManager.getInstance().requestTransport(uri);
        if (!transport.isAccepting()) {
          transport.accept();
        }

        // register connection
        Constructor<? extends RemoteDbConnection> constructor = connectionClass.getConstructor(TripServer.class, Transport.class);
        RemoteDbConnection connection = constructor.newInstance(this, transport);

        // The URI path is the name under which the connection is looked up in the transport
        // registry.
        transport.getRegistry().register(connection, uri.getPath());
      }
      catch (NoSuchMethodException e) {
        throw new TripRuntimeException("no matching constructor: " + connectionClass.getName() + "(TripServer, Transport)", e);
      }
      catch (InvocationTargetException | InstantiationException | IllegalAccessException e) {
        throw new TripRuntimeException("cannot create connection object for " + connectionClass, e);
      }
      catch (TripRuntimeException tx) {
        throw new TripRuntimeException("cannot start transport " + uri, tx);
      }

    }

    // start the session timeout thread
    if (sessionTimeoutCheckInterval > 0) {
      RemoteDbSessionImpl.startCleanupThread(sessionTimeoutCheckInterval);
    }
  }

  /**
   * Stops the server.
   */
  public void stop() {
    LOGGER.info("Selrovel TRIP-server " + getClass().getName() + " stopping...");
    // Closes every transport known to the manager, not only those opened by this server.
    TransportManager.getInstance().closeAllTransports();
  }

}
