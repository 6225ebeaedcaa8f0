/*
 * Runs procedure calls against a TestDb connection and checks the results. The tests cover OUT and
 * INOUT parameters, placeholders that follow literal arguments, SQL NULL outputs and server
 * warnings. They also cover one or several result tables from CALL, procedure lookup after a USE
 * catalog switch, and an SQLData argument that reaches the server as JSON text.
 */
package ro.peltador.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Procedure calls with IN, OUT and INOUT parameters and result tables. */
class CallableStatementTest {

  /** An SQLData argument: a number and a text with a quote. */
  static class Item implements SQLData {
    @Override
    public String getSQLTypeName() {
      return "item";
    }

    @Override
    public void readSQL(SQLInput stream, String typeName) {
    }

    /**
     * Writes an int, a string containing a quote and two raw bytes. The test below asserts that
     * the JSON text ends with the bytes' entry.
     */
    @Override
    public void writeSQL(SQLOutput stream) throws SQLException {
      stream.writeInt(7);
      stream.writeString("it's");
      stream.writeBytes(new byte[] { 1, 2 });
    }
  }

  /**
   * Reads the given column from every remaining row, so the result set is used up afterwards; the
   * values come from getObject, so comparisons against List.of depend on the driver's Java types.
   */
  private static List<Object> column(ResultSet rs, int column) throws SQLException {
    List<Object> values = new ArrayList<>();
    while (rs.next())
      values.add(rs.getObject(column));
    return values;
  }

  @Test
  void outAndInoutParameters() throws Exception {
    try (Connection conn = TestDb.connect("")) {
      CallableStatement cs = conn.prepareCall("{call customerOrders(?, ?, ?)}");
      cs.setInt(1, 4);
      cs.registerOutParameter(2, Types.INTEGER);
      // Parameter 3 is both set and registered as output, making it INOUT: the input "Note:" comes
      // back with the customer name appended.
      cs.setString(3, "Note:");
      cs.registerOutParameter(3, Types.VARCHAR);
      cs.execute();
      assertEquals(3, cs.getInt(2));
      assertFalse(cs.wasNull());
      assertEquals("Note: Go Fishing Ltd", cs.getString(3));

      // a position with no parameter, before any is set and in a gap
      CallableStatement unset = conn.prepareCall("{call customerOrders(?, ?, ?)}");
      // Reading a position that has no registered parameter must throw, both on a fresh statement
      // and after only a later position is set.
      assertThrows(SQLException.class, () -> unset.getInt(2));
      unset.setString(3, "x");
      assertThrows(SQLException.class, () -> unset.getInt(2));

      // a literal argument takes no index: parameter 1 is the second argument
      cs = conn.prepareCall("{call warehouse.stockOf(2, ?, ?, ?)}");
      cs.registerOutParameter(1, Types.INTEGER);
      cs.registerOutParameter(2, Types.VARCHAR);
      cs.registerOutParameter(3, Types.DATE);
      cs.execute();
      // An output registered as INTEGER can still be read as a BigDecimal.
      assertEquals(new BigDecimal(40), cs.getBigDecimal(1));
      assertEquals("Tennis Racquet", cs.getString(2));
      // The DATE output is compared as yyyy-mm-dd text with the client's current date.
      assertEquals(LocalDate.now().toString(), cs.getDate(3).toString());

      cs = conn.prepareCall("{call warehouse.stockOf(?, ?, ?, ?)}");
      cs.setInt(1, 99);
      cs.registerOutParameter(2, Types.INTEGER);
      cs.registerOutParameter(3, Types.VARCHAR);
      cs.registerOutParameter(4, Types.DATE);
      cs.execute();
      // For an SQL NULL output, getInt returns 0 and only wasNull tells it apart from a real zero.
      assertEquals(0, cs.getInt(2));
      assertTrue(cs.wasNull());
      // the server's warning reaches the statement
      assertEquals("02000", cs.getWarnings().getSQLState());
    }
  }

  @Test
  void resultTables() throws Exception {
    try (Connection conn = TestDb.connect(""); Statement st = conn.createStatement()) {
      assertTrue(st.execute("CALL customerList('Finland')"));
      assertEquals(List.of(7, 9, 11, 12), column(st.getResultSet(), 1));

      assertTrue(st.execute("CALL customerAndOrders(4)"));
      assertEquals(List.of("Go Fishing Ltd"), column(st.getResultSet(), 2));
      // The second result table is reached only through getMoreResults.
      assertTrue(st.getMoreResults());
      assertEquals(List.of(6, 7, 8), column(st.getResultSet(), 1));
    }
  }

  @Test
  void catalogOfTheProcedureName() throws Exception {
    try (Connection conn = TestDb.connect(""); Statement st = conn.createStatement()) {
      // After USE, unqualified procedure names resolve in the warehouse catalog, so customerList
      // now needs the sports prefix.
      st.execute("USE warehouse");
      CallableStatement cs = conn.prepareCall("{call stockOf(1, ?, ?, ?)}");
      cs.registerOutParameter(1, Types.INTEGER);
      cs.registerOutParameter(2, Types.VARCHAR);
      cs.registerOutParameter(3, Types.DATE);
      cs.execute();
      assertEquals(25, cs.getInt(1));
      assertThrows(SQLException.class, () -> st.execute("CALL customerList('USA')"));
      assertTrue(st.execute("CALL sports.customerList('USA')"));
      assertThrows(SQLException.class, () -> st.execute("CALL sports.noSuchProcedure(1)"));
    }
  }

  @Test
  void sqlDataArgumentArrivesAsJson() throws Exception {
    JsonSQLOutput json = new JsonSQLOutput();
    new Item().writeSQL(json);
    // 2004 is Types.BLOB, and "AQI=" is the Base64 text of the bytes {1, 2}.
    assertTrue(json.toString().endsWith("[2004,\"AQI=\"]"), json.toString());
    try (Connection conn = TestDb.connect("")) {
      CallableStatement cs = conn.prepareCall("{call echoJson(?, ?)}");
      cs.setObject(1, new Item());
      cs.registerOutParameter(2, Types.INTEGER);
      // The procedure returns the received JSON as a one-row table, and its length as the output
      // parameter.
      assertTrue(cs.execute());
      assertEquals(List.of(json.toString()), column(cs.getResultSet(), 1));
      assertEquals(json.toString().length(), cs.getInt(2));
    }
  }
}
