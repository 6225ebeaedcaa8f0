/*
 * JUnit tests that connect through DriverManager and the TestDb helper and check the results: the
 * reported server version, the SQLState for a bad login or an unknown service, fallback between
 * the session-managed and session-free models, the other URL forms, and the per-connection log
 * file and trace. logFileAndTrace changes the logger named after TestDb.URL, which every
 * connection to that URL shares. Its finally block removes that logger's handlers and resets its
 * level, so later tests in the same JVM start from a clean logger.
 */
package ro.peltador.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.h2.engine.Constants;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Connecting and logging in, the connection log and the Open Client trace.
 */
class ConnectionTest {

  @Test
  void connectReportsServerVersion() throws SQLException {
    // The argument is extra option text in the ";name=value" form used by the other calls; an
    // empty string connects with the defaults.
    try (Connection conn = TestDb.connect("")) {
      assertFalse(conn.isClosed());
      // The expected value comes from H2's Constants, so this assertion depends on the H2 build on
      // the test class path.
      assertEquals(Constants.FULL_VERSION, conn.getMetaData().getDatabaseProductVersion());
    }
  }

  @Test
  void connectFailures() {
    // A wrong password gives SQLState 08006, while an unknown service name in the URL gives 08000,
    // so callers can tell the two failures apart by their state.
    assertEquals("08006", assertThrows(SQLException.class,
        () -> DriverManager.getConnection(TestDb.URL, TestDb.USER, "wrong")).getSQLState());
    assertEquals("08000", assertThrows(SQLException.class,
        () -> DriverManager.getConnection("jdbc:abl:localhost:5162:nosuch", TestDb.USER, TestDb.PASSWORD))
        .getSQLState());
    // A certificate store that cannot be found makes the connect fail; only the exception type is
    // checked here.
    assertThrows(SQLException.class, () -> TestDb.connect(";sslEncryption=true;sslStore=missing.jar"));
  }

  @Test
  void sessionModelFallsBack() throws SQLException {
    // sports is session-managed, sportsfree session-free: the other model is tried after the first
    try (Connection conn = TestDb.connect(";stateFree=true")) {
      assertFalse(conn.isClosed());
    }
    // sportsfree is opened with no stateFree option, so the first model tried fails and the driver
    // must fall back to the other.
    try (Connection conn = DriverManager.getConnection("jdbc:abl:localhost:5162:sportsfree", TestDb.USER,
        TestDb.PASSWORD)) {
      assertFalse(conn.isClosed());
    }
  }

  @Test
  void otherAppServerUrlForms() throws SQLException {
    // HTTP, AppServerS (store certstore.jar on the test class path), HTTPS, AppServerDC
    for (String options : new String[] { ";http=true", ";sslEncryption=true", ";http=true;sslEncryption=true" })
      try (Connection conn = TestDb.connect(options)) {
        assertFalse(conn.isClosed());
      }
    // This URL has a host and port but no service segment.
    try (Connection conn = DriverManager.getConnection("jdbc:abl:localhost:5162", TestDb.USER, TestDb.PASSWORD)) {
      assertFalse(conn.isClosed());
    }
  }

  @Test
  void logFileAndTrace(@TempDir Path dir) throws Exception {
    // Each level gets its own file, so the FINE run's output cannot satisfy the ALL run's checks.
    Path fine = dir.resolve("fine.log");
    Path all = dir.resolve("all.log");
    try {
      // At FINE the log file gets the Connect URL line, but no companion file named logFile +
      // ".trace" is created.
      connect(fine, "FINE").close();
      assertTrue(Files.readString(fine).contains("Connect URL"));
      // the closed connection took its file handler off the shared logger
      assertEquals(0, Logger.getLogger(TestDb.URL).getHandlers().length);
      assertFalse(Files.exists(Path.of(fine + ".trace")));

      // At ALL a trace file named logFile + ".trace" also appears, and it records the userLogin.p
      // call made while logging in.
      connect(all, "ALL").close();
      assertTrue(Files.readString(Path.of(all + ".trace")).contains("userLogin.p"));
    } finally {
      // the logger is shared by every connection to this URL: leave it as it was
      Logger logger = Logger.getLogger(TestDb.URL);
      for (Handler handler : logger.getHandlers()) {
        logger.removeHandler(handler);
        handler.close();
      }
      // A null level makes the logger inherit its parent's level again.
      logger.setLevel(null);
    }
  }

  /**
   * Passes the logging options as Properties rather than URL pairs, together with the user and
   * password that DriverManager would otherwise take as separate arguments.
   */
  private static Connection connect(Path logFile, String logLevel) throws SQLException {
    Properties info = new Properties();
    info.setProperty("user", TestDb.USER);
    info.setProperty("password", TestDb.PASSWORD);
    info.setProperty("logFile", logFile.toString());
    info.setProperty("logLevel", logLevel);
    return DriverManager.getConnection(TestDb.URL, info);
  }
}
