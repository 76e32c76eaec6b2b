package org.selrovel.dbms.trip;

import java.sql.SQLException;

import org.selrovel.session.SessionInfo;
import org.selrovel.trip.Transport;

/**
 * The object that clients log in to at a service URI.
 */
public class RemoteDbConnection {

  private final TripServer server;
  private final Transport transport;

  /**
   * Creates a remote connection.
   *
   * @param server the server
   * @param transport the transport it is registered at
   */
  public RemoteDbConnection(TripServer server, Transport transport) {
    this.server = server;
    this.transport = transport;
  }

  /**
   * Logs a client in.
   *
   * @param clientInfo the client's database user and password
   * @return the new session's name
   * @throws SQLException if the database refuses the login
   */
  public String login(SessionInfo clientInfo) throws SQLException {
    // Each login opens its own connection and registers a new session in this transport's
    // registry; only the session's name goes back to the client.
    return new RemoteDbSessionImpl(server, transport.getRegistry(), clientInfo).name;
  }

}
