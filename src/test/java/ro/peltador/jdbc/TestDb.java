package ro.peltador.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The sample service of the stand-in AppServer in stubs/, as the tests reach it.
 */
final class TestDb {

  static final String URL = "jdbc:abl:localhost:5162:sports";
  static final String USER = "demo";
  static final String PASSWORD = "demo";

  private TestDb() {
  }

  static Connection connect(String options) throws SQLException {
    return DriverManager.getConnection(URL + options, USER, PASSWORD);
  }
}
