/*
 * Opens one JDBC connection per client login, using the URL from the server's properties and the
 * client's properties as the connection info. Each session is registered in the transport registry
 * under a random name, which login returns to the client. A static set tracks the open sessions. A
 * daemon timer, started once per JVM, scans that set and closes any session whose age since login
 * exceeds the server's session timeout in minutes.
 */
package org.selrovel.dbms.trip;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.selrovel.log.Logger;
import org.selrovel.session.SessionInfo;
import org.selrovel.trip.Registry;

/**
 * A client's session on the database.
 */
public class RemoteDbSessionImpl {

  private static final Logger LOGGER = Logger.get(RemoteDbSessionImpl.class);
  /**
   * A concurrent set lets the timer iterate while logins add sessions and close removes them,
   * including removals made during that same iteration.
   */
  private static final Set<RemoteDbSessionImpl> SESSIONS = ConcurrentHashMap.newKeySet();
  private static Timer cleanupTimer;

  final String name = "/session/" + UUID.randomUUID();
  private final TripServer server;
  private final Registry registry;
  private final Connection connection;
  private final long loginTime = System.currentTimeMillis();

  RemoteDbSessionImpl(TripServer server, Registry registry, SessionInfo clientInfo) throws SQLException {
    this.server = server;
    this.registry = registry;
    // The key is matched ignoring case, so URL= or Url= is found as well.
    String url = server.getSessionInfo().getProperties().getPropertyIgnoreCase("url");
    // If the driver refuses the login, the SQLException propagates before registration, so the
    // failed session is neither registered nor tracked.
    connection = DriverManager.getConnection(url, clientInfo.getProperties());
    registry.register(this, name);
    SESSIONS.add(this);
  }

  /**
   * Closes the session.
   */
  public void close() {
    SESSIONS.remove(this);
    // Once unregistered, later invocations of this name get the transport's no-such-object reply.
    registry.unregister(name);
    try {
      connection.close();
    }
    catch (SQLException ex) {
      LOGGER.warning(ex.toString());
    }
  }

  /**
   * Starts, once per JVM, the thread that closes timed out sessions.
   *
   * @param interval the check interval in milliseconds
   */
  public static synchronized void startCleanupThread(long interval) {
    // Later calls return here, so the first caller's interval stays in effect.
    if (cleanupTimer != null) {
      return;
    }
    // A daemon timer does not keep the JVM alive.
    cleanupTimer = new Timer(true);
    cleanupTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        for (RemoteDbSessionImpl session : SESSIONS) {
          // The timeout is in minutes: with 30, a session closes once more than 1,800,000 ms have
          // passed since login; with 0, once any time at all has passed.
          if (System.currentTimeMillis() - session.loginTime > session.server.getSessionTimeout() * 60_000L) {
            LOGGER.info("closing timed out session " + session.name);
            session.close();
          }
        }
      }
    }, interval, interval);
  }

}
