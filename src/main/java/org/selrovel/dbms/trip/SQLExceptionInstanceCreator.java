/*
 * Builds SQLException objects for TRIP, either empty or from a map of named component values. The
 * map-based create collects the values into locals and then passes them to the four-argument
 * constructor. Any stack trace is applied only after the object exists.
 */
package org.selrovel.dbms.trip;

import java.sql.SQLException;
import java.util.Map;

import org.selrovel.trip.TripComponent;
import org.selrovel.trip.TripInstanceCreator;
import org.selrovel.trip.TripInstanceCreatorService;

/**
 * Instance creator for {@link SQLException}.
 */
@TripInstanceCreatorService(SQLException.class)
public class SQLExceptionInstanceCreator implements TripInstanceCreator<SQLException> {

  @Override
  public SQLException create(Class<SQLException> type) {
    return new SQLException();
  }

  @Override
  public SQLException create(Class<SQLException> type, Map<TripComponent<SQLException, ?>, Object> values) {
    // Defaults for components missing from the map: null reason and SQL state, vendor code 0, no
    // cause.
    String reason = null;
    int vendorCode = 0;
    String sqlState = null;
    SQLException cause = null;
    StackTraceElement[] stackTrace = null;
    for (Map.Entry<TripComponent<SQLException, ?>, Object> entry : values.entrySet()) {
      // Names are matched exactly, so a key spelled differently, such as "sqlState", falls through
      // and is ignored.
      switch (entry.getKey().getName()) {
        case "message" -> reason = (String) entry.getValue();
        // The value is unboxed, so a null errorCode value throws NullPointerException.
        case "errorCode" -> vendorCode = (Integer) entry.getValue();
        case "sQLState" -> sqlState = (String) entry.getValue();
        // The next exception is passed as the constructor's cause argument, so it is reached
        // through getCause.
        case "nextException" -> cause = (SQLException) entry.getValue();
        case "stackTrace" -> stackTrace = (StackTraceElement[]) entry.getValue();
      }
    }
    SQLException ex = new SQLException(reason, sqlState, vendorCode, cause);
    // Without a sent trace, the exception keeps the trace captured when it was constructed in this
    // method.
    if (stackTrace != null) {
      ex.setStackTrace(stackTrace);
    }
    return ex;
  }

  /**
   * Always true, so the map-based create is offered for every request.
   */
  public boolean isCreationFromValuesSupported(Class<SQLException> clazz) {
    return true;
  }

}
