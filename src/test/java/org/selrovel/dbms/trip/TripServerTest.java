/*
 * Tests a TripServer that serves RemoteDbConnection over an in-memory H2 database. It first checks
 * the constructor's property rules. It then runs a live session cycle through a client transport,
 * checking registration, exception transport, timeout cleanup and refusal after stop.
 */
package org.selrovel.dbms.trip;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.net.URI;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.selrovel.common.EncryptedProperties;
import org.selrovel.common.SelrovelRuntimeException;
import org.selrovel.session.SessionInfo;
import org.selrovel.trip.Transport;
import org.selrovel.trip.TransportManager;
import org.selrovel.trip.TripRuntimeException;

class TripServerTest {

  private static SessionInfo info(String properties) throws Exception {
    EncryptedProperties props = new EncryptedProperties();
    props.load(new StringReader(properties));
    return new SessionInfo(props);
  }

  private static TripServer server(String properties) throws Exception {
    // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between connections, so every login
    // reaches the same database.
    return new TripServer(info("url=jdbc:h2:mem:test;DB_CLOSE_DELAY=-1\n" + properties), RemoteDbConnection.class);
  }

  @Test
  void constructorRules() throws Exception {
    assertEquals(30, server("").getSessionTimeout());
    // The mixed-case key is expected to be honored.
    assertEquals(5, server("TimeOut=5").getSessionTimeout());
    assertThrows(SelrovelRuntimeException.class, () -> server("connectionclass=no.Such"));
    // A space makes this URI invalid, whereas a blank service value is expected to be accepted.
    assertThrows(SelrovelRuntimeException.class, () -> server("service=trip://a b"));
    assertDoesNotThrow(() -> server("service=\\ "));
  }

  @Test
  void serveSessionsUntilStop() throws Exception {
    URI uri = URI.create("trip://127.0.0.1:24711/db");
    TripServer server = server("timeoutinterval=20\nservice=" + uri);
    server.start();
    Transport client = new Transport(uri);
    var registry = TransportManager.getInstance().requestTransport(uri).getRegistry();
    SessionInfo sa = info("user=sa\npassword=pw");
    try {
      // The client transport never listens; it only opens sockets to the server's port.
      String name = (String) client.invoke("/db", "login", sa);
      assertNotNull(registry.lookup(name));

      // With no password, H2's SQLException must arrive intact, with its state, code, message and
      // server-side stack trace.
      SQLException ex = assertThrowsExactly(SQLException.class, () -> client.invoke("/db", "login", info("user=sa")));
      assertEquals("28000", ex.getSQLState());
      assertEquals(28000, ex.getErrorCode());
      assertTrue(ex.getMessage().startsWith("Wrong user name"));
      assertTrue(ex.getStackTrace()[0].getClassName().startsWith("org.h2."));
      // No object is registered at /none, so the flagged default reply comes back as a
      // TripRuntimeException.
      assertThrows(TripRuntimeException.class, () -> client.invoke("/none", "login"));

      ex.setNextException(new SQLException("next"));
      registry.register(new AtomicReference<>(ex), "/ex");
      // AtomicReference.get returns the exception, which is written through replaceObject; the
      // test expects the next exception to come back as the cause.
      assertEquals("next", ((SQLException) client.invoke("/ex", "get")).getCause().getMessage());

      server.setSessionTimeout(0);
      name = (String) client.invoke("/db", "login", sa);
      // With timeout 0, the next cleanup run closes any session older than a millisecond; the
      // sleep leaves time for such a run.
      Thread.sleep(500);
      assertNull(registry.lookup(name));
    }
    finally {
      server.stop();
    }
    // After stop, the call must fail with a TripRuntimeException, whether the connection is
    // refused or the name is no longer found.
    assertThrows(TripRuntimeException.class, () -> client.invoke("/db", "login", sa));
  }

}
