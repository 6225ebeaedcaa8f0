/*
 * Tests the driver's write path through plain JDBC Statements against the sample service that
 * TestDb.connect reaches with no extra URL options. Each test creates a table, changes it with
 * executeUpdate, execute or a batch, and reads it back to check the stored values and the returned
 * counts. Errors are checked by SQLState or by the exact text DriverMessages formats for a message
 * key.
 */
package ro.peltador.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ro.peltador.jdbc.resources.DriverMessages;

/** Updates, batches and CREATE TABLE, each test on its own new table. */
class UpdateTest {

  /**
   * Gives each row as its first column (an int) and its second column joined by a space, in the
   * query's order, and closes the result set before returning.
   */
  private static List<String> rows(Statement st, String sql) throws SQLException {
    List<String> rows = new ArrayList<>();
    try (ResultSet rs = st.executeQuery(sql)) {
      while (rs.next())
        rows.add(rs.getInt(1) + " " + rs.getString(2));
    }
    return rows;
  }

  /** The timestamp's time of day survives the byte encoding (DateTime.dateFromByte). */
  @Test
  void executeUpdateChangesRows() throws SQLException {
    try (Connection conn = TestDb.connect(""); Statement st = conn.createStatement()) {
      st.executeUpdate("CREATE TABLE Ledger (Id INTEGER, Name CHARACTER, Amount DECIMAL(10,2), Ok LOGICAL,"
          + " Day DATE, Stamp DATETIME)");
      // Every single-row change must report an update count of exactly 1.
      assertEquals(1, st.executeUpdate("INSERT INTO Ledger (Id, Name, Amount, Ok, Day, Stamp) VALUES (1, 'one',"
          + " 12.34, TRUE, {d '2024-03-05'}, {ts '2024-03-05 10:20:30.400'})"));
      // With no column list the values fill the columns in declaration order, so Name, Day and
      // Stamp are stored as null.
      assertEquals(1, st.executeUpdate("INSERT INTO Ledger VALUES (2, NULL, 5, FALSE, NULL, NULL)"));
      assertEquals(1, st.executeUpdate("INSERT INTO Ledger (Id, Name) VALUES (3, 'three')"));
      assertEquals(1, st.executeUpdate("UPDATE Ledger SET Name = 'two', Amount = 7.5 WHERE Id = 2"));
      assertEquals(1, st.executeUpdate("DELETE FROM Ledger WHERE Id = 3"));
      // A WHERE that matches no row gives a count of 0, not an error.
      assertEquals(0, st.executeUpdate("DELETE FROM Ledger WHERE Name = 'none'"));

      try (ResultSet rs = st.executeQuery("SELECT * FROM Ledger ORDER BY Id")) {
        assertTrue(rs.next());
        assertEquals("one", rs.getString("Name"));
        // BigDecimal.equals compares scale too, so the value must come back with the column's
        // scale of 2.
        assertEquals(new BigDecimal("12.34"), rs.getBigDecimal("Amount"));
        assertTrue(rs.getBoolean("Ok"));
        assertEquals(Date.valueOf("2024-03-05"), rs.getDate("Day"));
        assertEquals(Timestamp.valueOf("2024-03-05 10:20:30.4"), rs.getTimestamp("Stamp"));
        assertTrue(rs.next());
        assertEquals("two", rs.getString("Name"));
        // The 7.5 written is read back as 7.50 because of the DECIMAL(10,2) scale.
        assertEquals(new BigDecimal("7.50"), rs.getBigDecimal("Amount"));
        assertFalse(rs.getBoolean("Ok"));
        assertNull(rs.getTimestamp("Stamp"));
        assertFalse(rs.next());
      }
      // the same Statement after a query
      assertFalse(st.execute("UPDATE Ledger SET Ok = TRUE WHERE Id = 2"));
      // The false from execute means its result is an update count, so no result set is open.
      assertEquals(1, st.getUpdateCount());
      assertNull(st.getResultSet());
      // Running and closing a query in between must not leave a stale count: getUpdateCount must
      // reflect the next update.
      st.executeQuery("SELECT Id FROM Ledger").close();
      assertEquals(1, st.executeUpdate("UPDATE Ledger SET Ok = FALSE WHERE Id = 2"));
      assertEquals(1, st.getUpdateCount());

      // Customer already holds a row with Cust-Num 1, so the insert breaks its uniqueness; 23505
      // is the standard SQLState for that.
      SQLException duplicate = assertThrows(SQLException.class,
          () -> st.executeUpdate("INSERT INTO Customer (Cust-Num, Name) VALUES (1, 'Twin')"));
      assertEquals("23505", duplicate.getSQLState());
      assertTrue(duplicate.getMessage().contains("CUST-NUM"), duplicate.getMessage());
      // 42S22 is the standard SQLState for an unknown column.
      assertEquals("42S22", assertThrows(SQLException.class,
          () -> st.executeUpdate("UPDATE Ledger SET Nope = 1 WHERE Id = 1")).getSQLState());
      String select = "SELECT * FROM Ledger";
      // A query passed to executeUpdate is refused with the badbatch message, formatted with the
      // SQL text.
      assertEquals(DriverMessages.get("error.sql.badbatch", select),
          assertThrows(SQLException.class, () -> st.executeUpdate(select)).getMessage());
    }
  }

  @Test
  void batchReturnsOneCountPerStatement() throws SQLException {
    try (Connection conn = TestDb.connect(""); Statement st = conn.createStatement()) {
      st.executeUpdate("CREATE TABLE Tally (Id INTEGER, Name CHARACTER)");
      st.addBatch("INSERT INTO Tally VALUES (1, 'a')");
      st.addBatch("INSERT INTO Tally VALUES (2, 'b')");
      st.addBatch("INSERT INTO Tally VALUES (3, 'c')");
      st.addBatch("UPDATE Tally SET Name = 'x' WHERE Id >= 2");
      st.addBatch("DELETE FROM Tally WHERE Id = 1");
      // The UPDATE matches Ids 2 and 3 and so counts 2; every other statement touches one row.
      assertArrayEquals(new int[] { 1, 1, 1, 2, 1 }, st.executeBatch());

      // Two statements are separated by ';' in one execute; row 4 is inserted and then renamed to
      // y.
      assertFalse(st.execute("INSERT INTO Tally VALUES (4, 'd'); UPDATE Tally SET Name = 'y' WHERE Id = 4"));
      assertEquals(List.of("2 x", "3 x", "4 y"), rows(st, "SELECT Id, Name FROM Tally ORDER BY Id"));

      // The earlier executeBatch emptied the batch, so running it again fails with the nobatch
      // message.
      assertEquals(DriverMessages.get("error.sql.nobatch"),
          assertThrows(SQLException.class, st::executeBatch).getMessage());
      assertThrows(SQLException.class, () -> st.addBatch("SELECT Id FROM Tally"));
    }
  }

  @Test
  void createTableMakesAUsableTable() throws SQLException {
    try (Connection conn = TestDb.connect(""); Statement st = conn.createStatement()) {
      assertEquals(0, st.executeUpdate("CREATE TABLE Product (Id INTEGER, Label CHARACTER, Price DECIMAL(8,2))"));
      st.executeUpdate("INSERT INTO Product VALUES (1, 'first', 2.5)");
      // IF NOT EXISTS leaves the existing table and its row in place, as the read below shows.
      st.executeUpdate("CREATE TABLE IF NOT EXISTS Product (Id INTEGER)");
      assertEquals("42S01", assertThrows(SQLException.class,
          () -> st.executeUpdate("CREATE TABLE Product (Id INTEGER)")).getSQLState());
      try (ResultSet rs = st.executeQuery("SELECT Id, Label, Price FROM Product")) {
        assertEquals("DECIMAL", rs.getMetaData().getColumnTypeName(3));
        assertTrue(rs.next());
        // The 2.5 inserted reads back as 2.50 with the column's scale of 2.
        assertEquals("1 first 2.50", rs.getInt(1) + " " + rs.getString(2) + " " + rs.getBigDecimal(3));
      }
    }
  }
}
