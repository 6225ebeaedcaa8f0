/*
 * Tests the driver as DriverManager sees it. They check which URLs it accepts, the nine options
 * and their defaults reported by getPropertyInfo, and the precedence of the fetchSize option: a
 * URL pair beats a Properties entry, which beats the default. getClientInfo("fetchSize") on the
 * open connection shows the value that won.
 */
package ro.peltador.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class DriverTest {

  @Test
  void driverManagerFindsTheDriverForItsUrlsOnly() throws Exception {
    // DriverManager asks each registered driver in turn, and ABLDriver must be the one that claims
    // TestDb.URL.
    Driver driver = DriverManager.getDriver(TestDb.URL);
    assertInstanceOf(ABLDriver.class, driver);
    try (Connection conn = TestDb.connect("")) {
      assertFalse(conn.isClosed());
    }
    // Rejected cases: a different subprotocol, a URL with no port, and a URL with an empty host.
    assertFalse(driver.acceptsURL("jdbc:other:localhost:5162"));
    assertFalse(driver.acceptsURL("jdbc:abl:localhost"));
    assertFalse(driver.acceptsURL("jdbc:abl::5162"));
    // When no registered driver accepts the URL, DriverManager throws instead of returning null.
    assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:other:localhost:5162", "demo", "demo"));
  }

  @Test
  void propertyInfoListsTheNineOptions() throws Exception {
    Map<String, DriverPropertyInfo> options = new HashMap<>();
    for (DriverPropertyInfo info : DriverManager.getDriver(TestDb.URL).getPropertyInfo(TestDb.URL, new Properties())) {
      // The option name is the assertion message, so a failure shows which option is wrong. Each
      // description must be present and must not begin with "prop.option.", so each is resolved
      // text rather than a bare key of that form.
      assertNotNull(info.description, info.name);
      assertFalse(info.description.startsWith("prop.option."), info.name);
      options.put(info.name, info);
    }
    // The map is keyed by name, so two entries with the same name would merge and the count would
    // fall below nine.
    assertEquals(9, options.size());
    assertEquals("INFO", options.get("logLevel").value);
    assertEquals("0", options.get("fetchSize").value);
    assertEquals("certstore.jar", options.get("sslStore").value);
    assertEquals("", options.get("appInfo").value);
    // logLevel offers six choices; INFO is its default.
    assertEquals(6, options.get("logLevel").choices.length);
    // The three switches default to "false", and their choices are exactly "false" then "true", in
    // that order.
    for (String name : new String[] { "sslEncryption", "stateFree", "http" }) {
      assertEquals("false", options.get(name).value);
      assertArrayEquals(new String[] { "false", "true" }, options.get(name).choices);
    }
    assertEquals("", options.get("logFile").value);
    assertEquals("", options.get("catalog").value);
  }

  @Test
  void urlPairBeatsPropertyWhichBeatsDefault() throws Exception {
    Properties props = new Properties();
    props.setProperty("user", TestDb.USER);
    props.setProperty("password", TestDb.PASSWORD);
    // Without fetchSize in either the URL or the properties, the default "0" is used.
    try (Connection conn = DriverManager.getConnection(TestDb.URL, props)) {
      assertEquals("0", conn.getClientInfo("fetchSize"));
    }
    props.setProperty("fetchSize", "7");
    try (Connection conn = DriverManager.getConnection(TestDb.URL, props)) {
      // A fetchSize property of 7 overrides the default.
      assertEquals("7", conn.getClientInfo("fetchSize"));
    }
    // The same Properties still carry fetchSize=7, yet the URL pair fetchSize=5 wins.
    try (Connection conn = DriverManager.getConnection(TestDb.URL + ";fetchSize=5", props)) {
      assertEquals("5", conn.getClientInfo("fetchSize"));
    }
  }
}
