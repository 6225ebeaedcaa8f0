/*
 * Query tests that share one connection, opened in @BeforeAll and closed in @AfterAll. They cover
 * typed getters and result-set metadata, the rows that WHERE, ORDER BY, DISTINCT, GROUP BY and
 * LIMIT select, the server and syntax errors, and the cursor rules. They also check that each ABL
 * query returns the same rows as its SQL twin, and that paging follows the fetch size. Both rows
 * helpers turn each row into the getString values of its columns joined by |, so results compare
 * as plain lists of strings.
 */
package ro.peltador.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.*;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ro.peltador.jdbc.resources.DriverMessages;

/**
 * Queries: the SQL form, the ABL form, fetching page by page.
 */
class QueryTest {

  /**
   * Shared by every test in the class, so no test may close it.
   */
  private static Connection conn;

  @BeforeAll
  static void connect() throws SQLException {
    conn = TestDb.connect("");
  }

  @AfterAll
  static void close() throws SQLException {
    conn.close();
  }

  /** Each row: its columns' getString joined by |. */
  private static List<String> rows(Statement st, String sql) throws SQLException {
    List<String> rows = new ArrayList<>();
    try (ResultSet rs = st.executeQuery(sql)) {
      int count = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        // Column 1 starts the text, and each later column is added after a |, as in
        // "Finland|4|5181.45".
        StringBuilder row = new StringBuilder(rs.getString(1));
        for (int i = 2; i <= count; i++)
          row.append('|').append(rs.getString(i));
        rows.add(row.toString());
      }
    }
    return rows;
  }

  /**
   * Uses a new statement on the shared connection and closes it afterwards.
   */
  private static List<String> rows(String sql) throws SQLException {
    try (Statement st = conn.createStatement()) {
      return rows(st, sql);
    }
  }

  @Test
  void selectReadsTypedColumns() throws SQLException {
    try (Statement st = conn.createStatement();
        ResultSet rs = st.executeQuery("SELECT c.Cust-Num, c.Name, c.Balance, c.Active, c.Since, c.Phone, c.Monthly,"
            + " o.Order-Num, o.Ship-Time FROM Customer c JOIN Order o ON o.Cust-Num = c.Cust-Num"
            + " WHERE c.Cust-Num IN (1, 9) ORDER BY o.Order-Num DESC")) {
      ResultSetMetaData meta = rs.getMetaData();
      assertEquals(9, meta.getColumnCount());
      assertEquals("Name", meta.getColumnLabel(2));
      assertEquals("DECIMAL", meta.getColumnTypeName(3));
      // The type codes checked are for Cust-Num, Active, Since, Monthly (an array) and Ship-Time.
      assertEquals(List.of(Types.INTEGER, Types.BOOLEAN, Types.DATE, Types.ARRAY, Types.TIMESTAMP),
          List.of(meta.getColumnType(1), meta.getColumnType(4), meta.getColumnType(5), meta.getColumnType(7),
              meta.getColumnType(9)));

      assertTrue(rs.next()); // order 15 of customer 9: no phone, not shipped
      // The label lookup ignores case: "order-num" finds Order-Num.
      assertEquals(15, rs.getInt("order-num"));
      assertEquals(9L, rs.getLong(1));
      assertEquals("Pihtiputaan Pyora", rs.getString("Name"));
      // wasNull reports on the most recent getter: true after the null Phone, false after the
      // Balance read below.
      assertNull(rs.getString("Phone"));
      assertTrue(rs.wasNull());
      assertNull(rs.getTimestamp(9));
      assertEquals(new BigDecimal("150.25"), rs.getBigDecimal("Balance"));
      assertFalse(rs.wasNull());
      assertEquals(150.25, rs.getDouble(3));
      assertTrue(rs.getBoolean("Active"));
      assertEquals(Date.valueOf("2021-06-18"), rs.getDate("Since"));
      // The Monthly array holds Integer elements.
      assertArrayEquals(new Object[] { 20, 25, 15 }, (Object[]) rs.getArray("Monthly").getArray());

      assertTrue(rs.next()); // order 3 of customer 1
      assertEquals(3, rs.getObject(8));
      assertEquals(Timestamp.valueOf("2023-05-22 09:15:00"), rs.getTimestamp("Ship-Time"));
      // The join gives four rows for customers 1 and 9; two more follow the two already read.
      assertTrue(rs.next() && rs.next());
      assertFalse(rs.next());
    }
    // customer 3 has no orders: a null number reads as 0 and wasNull tells it from zero
    try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT c.Cust-Num, o.Order-Num"
        + " FROM Customer c LEFT OUTER JOIN Order o ON o.Cust-Num = c.Cust-Num WHERE c.Cust-Num = 3")) {
      assertTrue(rs.next());
      assertEquals(0, rs.getInt(2));
      assertTrue(rs.wasNull());
    }
  }

  @Test
  void clausesSelectTheRows() throws SQLException {
    String from = "SELECT Cust-Num FROM Customer WHERE ";
    // Customers 7 and 11 pass all of these conditions together.
    assertEquals(List.of("7", "11"), rows(from
        + "(City = 'Boston' OR Country LIKE 'Fin%') AND NOT Balance > 1000 AND Phone IS NOT NULL ORDER BY Cust-Num"));
    assertEquals(List.of("3", "9", "11", "12"), rows(from + "Balance < 200 OR Cust-Num >= 12 ORDER BY Cust-Num"));
    assertEquals(List.of("1", "5"), rows(from + "Cust-Num IN (1, 3, 5) AND Cust-Num <> 3 AND Cust-Num <= 5"));
    assertEquals(List.of("3", "6", "9"), rows(from + "Phone IS NULL ORDER BY Cust-Num"));
    assertEquals(List.of("3"), rows("SELECT Cust-Num FROM Customer c"
        + " WHERE NOT EXISTS (SELECT * FROM Order o WHERE o.Cust-Num = c.Cust-Num)"));
    // Descending order puts "United Kingdom" before "USA", so the comparison is case-sensitive:
    // the 'n' of United sorts after the 'S' of USA.
    assertEquals(List.of("United Kingdom", "USA", "Norway", "Finland"),
        rows("SELECT DISTINCT Country FROM Customer ORDER BY Country DESC"));
    // Groups come out in ascending case-sensitive country order. The sums read as text with two
    // decimals, as in 9160.00.
    assertEquals(List.of("Finland|4|5181.45", "Norway|1|437.63", "USA|5|8161.25", "United Kingdom|2|9160.00"),
        rows("SELECT Country, COUNT(Cust-Num) AS n, SUM(Balance) AS total FROM Customer GROUP BY Country"));
    // Sorted by Cust-Num, OFFSET 2 skips customers 1 and 2 and LIMIT 3 keeps the next three.
    assertEquals(List.of("3", "4", "5"), rows("SELECT Cust-Num FROM Customer ORDER BY Cust-Num LIMIT 3 OFFSET 2"));
  }

  @Test
  void serverErrorAndBadSyntax() throws SQLException {
    try (Statement st = conn.createStatement()) {
      SQLException ex = assertThrows(SQLException.class, () -> st.executeQuery("SELECT Name FROM NoSuchTable"));
      // The server's message names the missing table in upper case, and the state is 42S02. The
      // misspelt keyword below fails earlier, in the driver's own parser, with
      // error.sql.badstatement.
      assertTrue(ex.getMessage().contains("NOSUCHTABLE"), ex.getMessage());
      assertEquals("42S02", ex.getSQLState());
      ex = assertThrows(SQLException.class, () -> st.executeQuery("SELEC Name FROM Customer"));
      assertEquals(DriverMessages.get("error.sql.badstatement", "SELEC Name FROM Customer"), ex.getMessage());
    }
  }

  @Test
  void readsNeedAnOpenResultSetOnARow() throws SQLException {
    try (Statement st = conn.createStatement()) {
      ResultSet rs = st.executeQuery("SELECT Cust-Num, Name FROM Customer WHERE Cust-Num = 1");
      // Reading before the first next() throws, as do reads after the last row, a column index
      // past the two selected, a name that is not selected, and next() after close().
      assertTrue(rs.isBeforeFirst());
      assertThrows(SQLException.class, () -> rs.getInt(1));
      assertTrue(rs.next());
      assertEquals(1, rs.getRow());
      assertThrows(SQLException.class, () -> rs.getString(3));
      assertThrows(SQLException.class, () -> rs.getString("City"));
      assertFalse(rs.next());
      assertThrows(SQLException.class, () -> rs.getInt(1));
      rs.close();
      assertThrows(SQLException.class, rs::next);
    }
  }

  @Test
  void ablFormReturnsTheRowsOfItsSqlTwin() throws SQLException {
    assertEquals(rows("SELECT * FROM Customer WHERE Country = 'Finland' ORDER BY Name"),
        rows("FOR EACH Customer WHERE Country = \"Finland\" BY Name"));
    assertEquals(rows("SELECT c.Name, o.Order-Num FROM Customer c JOIN Order o ON o.Cust-Num = c.Cust-Num"
        + " WHERE c.Cust-Num < 3 ORDER BY o.Order-Num"),
        rows("FOR EACH Customer FIELDS (Name) WHERE Cust-Num < 3,"
            + " EACH Order FIELDS (Order-Num) OF Customer BY Order-Num"));
    // FOR FIRST gives the customer with the lowest Cust-Num, the same as LIMIT 1 over that order.
    assertEquals(rows("SELECT * FROM Customer ORDER BY Cust-Num LIMIT 1"), rows("FOR FIRST Customer"));
    assertEquals(rows("FOR EACH Customer WHERE Cust-Num = 2, EACH Order OF Customer"),
        rows("SELECT * FROM Customer c, Order o WHERE o.Cust-Num = c.Cust-Num AND c.Cust-Num = 2"));
    assertEquals(rows("SELECT Cust-Num, Name FROM Customer WHERE Cust-Num <= 2"),
        rows("FOR EACH Customer FIELDS (Cust-Num Name) WHERE Cust-Num <= 2"));
    // EXCEPT (Phone Monthly) leaves the other eight columns, in this order.
    assertEquals(rows("SELECT Cust-Num, Name, City, Country, Balance, Active, Since, Sales-Rep FROM Customer"),
        rows("FOR EACH Customer EXCEPT (Phone Monthly)"));
    // BY decides the row order even with USE-INDEX Name.
    assertEquals(rows("SELECT * FROM Customer ORDER BY Cust-Num DESC"),
        rows("FOR EACH Customer USE-INDEX Name BY Cust-Num DESCENDING"));
    // BREAK BY selects the same rows as GROUP BY.
    assertEquals(rows("SELECT Cust-Num FROM Order GROUP BY Cust-Num"),
        rows("FOR EACH Order FIELDS (Cust-Num) BREAK BY Cust-Num"));
  }

  @Test
  void smallFetchSizeReadsEveryRowPageByPage() throws SQLException {
    // Collects one entry each time a fetch leaves more rows on the server.
    List<String> more = new ArrayList<>(); // fetchPage calls that left more pages
    Handler handler = new Handler() {
      public void publish(LogRecord record) {
        // The handler sits on the logger named after TestDb.URL, so it receives the records of
        // connections to that URL, including the paged one.
        if ("More data available.".equals(record.getMessage()))
          more.add(record.getMessage());
      }
      public void flush() {
      }
      public void close() {
      }
    };
    Logger.getLogger(TestDb.URL).addHandler(handler);
    try (Connection paged = TestDb.connect(";fetchSize=6"); Statement st = paged.createStatement()) {
      // With pages of at most six, two fetches reported more data, so the orders took three
      // fetches.
      assertEquals(rows("SELECT Order-Num FROM Order ORDER BY Order-Num"),
          rows(st, "FOR EACH Order FIELDS (Order-Num) BY Order-Num"));
      assertEquals(2, more.size());
      // Sets a page size of 5 for the statement's next query; reading the twelve customers adds
      // one more record.
      st.setFetchSize(5);
      assertEquals(12, rows(st, "SELECT Cust-Num FROM Customer").size());
      assertEquals(3, more.size());
    } finally {
      // Removing the handler keeps later connections to this URL from adding to the list or
      // holding on to it.
      Logger.getLogger(TestDb.URL).removeHandler(handler);
    }
  }
}
