/*
 * Runs prepared statements against the sample Customer and Order data: setters of each value type
 * in queries, insert, update, delete and batches, and the error raised when too few values are
 * set. The insert test deletes every customer from 150 up at its end. Its expected count of 3
 * therefore holds only when no other customer numbered 150 or more exists.
 */
package ro.peltador.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ro.peltador.jdbc.resources.DriverMessages;

/** Prepared statements, their values put in as literals. Inserted rows: Cust-Num 150 to 152. */
class PreparedStatementTest {

  /**
   * Runs the query and collects column 1 of each row as an int, closing the result set before
   * returning.
   */
  private static List<Integer> ints(PreparedStatement ps) throws SQLException {
    List<Integer> values = new ArrayList<>();
    try (ResultSet rs = ps.executeQuery()) {
      while (rs.next())
        values.add(rs.getInt(1));
    }
    return values;
  }

  @Test
  void queryWithEverySetterType() throws Exception {
    try (Connection conn = TestDb.connect("")) {
      // The five setters follow the order of the placeholders; index 1 is the Country value.
      PreparedStatement ps = conn.prepareStatement("SELECT Cust-Num FROM Customer WHERE Country = ? AND Balance > ?"
          + " AND Active = ? AND Since > ? AND Cust-Num > ? ORDER BY Cust-Num");
      ps.setString(1, "USA");
      ps.setBigDecimal(2, new BigDecimal("1000"));
      ps.setBoolean(3, true);
      ps.setDate(4, Date.valueOf("2016-01-01"));
      ps.setInt(5, 5);
      assertEquals(List.of(6, 8), ints(ps));

      ps = conn.prepareStatement("SELECT Cust-Num FROM Customer WHERE Phone = ? ORDER BY Cust-Num");
      // setNull matches the same customers as Phone IS NULL in the query tests: 3, 6 and 9.
      ps.setNull(1, Types.VARCHAR);
      assertEquals(List.of(3, 6, 9), ints(ps));

      ps = conn.prepareStatement("SELECT Order-Num FROM Order WHERE Ship-Time > ? AND Cust-Num = ?");
      ps.setTimestamp(1, Timestamp.valueOf("2023-05-01 00:00:00"));
      ps.setInt(2, 4);
      assertEquals(List.of(8), ints(ps));
    }
  }

  @Test
  void insertUpdateDeleteAndBatch() throws Exception {
    try (Connection conn = TestDb.connect("")) {
      PreparedStatement insert = conn.prepareStatement("INSERT INTO Customer (Cust-Num, Name, Country) VALUES (?, ?, ?)");
      insert.setInt(1, 150);
      // The apostrophe has to survive being put into the text as a literal, or the update below,
      // which finds the row by this name, would count 0.
      insert.setString(2, "O'Neil");
      insert.setString(3, "Ireland");
      assertEquals(1, insert.executeUpdate());
      for (int num = 151; num <= 152; num++) {
        insert.setInt(1, num);
        // Country is not set again, so each batched row reuses "Ireland" from the first execution;
        // this is why all three rows match the Ireland query below.
        insert.setString(2, "Batch " + num);
        insert.addBatch();
      }
      // executeBatch returns one update count per batched row, in the order they were added.
      assertArrayEquals(new int[] { 1, 1 }, insert.executeBatch());

      PreparedStatement update = conn.prepareStatement("UPDATE Customer SET Balance = ? WHERE Name = ?");
      update.setBigDecimal(1, new BigDecimal("12.50"));
      update.setString(2, "O'Neil");
      assertEquals(1, update.executeUpdate());
      PreparedStatement phone = conn.prepareStatement("UPDATE Customer SET Phone = ? WHERE Cust-Num = 150");
      // A Time value is written into the Phone column and reads back as the text "13:45:00".
      phone.setTime(1, Time.valueOf("13:45:00"));
      assertEquals(1, phone.executeUpdate());

      PreparedStatement select = conn.prepareStatement("SELECT Cust-Num, Balance, Phone FROM Customer WHERE Country = ? ORDER BY Cust-Num");
      select.setString(1, "Ireland");
      assertEquals(List.of(150, 151, 152), ints(select));
      try (ResultSet rs = select.executeQuery()) {
        rs.next();
        // BigDecimal.equals also compares scale, so the balance must come back as 12.50, not 12.5.
        assertEquals(new BigDecimal("12.50"), rs.getBigDecimal(2));
        assertEquals("13:45:00", rs.getString(3));
      }

      PreparedStatement delete = conn.prepareStatement("DELETE FROM Customer WHERE Cust-Num >= ?");
      delete.setInt(1, 150);
      // Removes the three rows 150, 151 and 152 added above.
      assertEquals(3, delete.executeUpdate());
    }
  }

  @Test
  void fewerValuesThanPlaceholdersIsAnError() throws Exception {
    try (Connection conn = TestDb.connect("")) {
      PreparedStatement ps = conn.prepareStatement("SELECT Name FROM Customer WHERE Cust-Num = ? AND Country = ?");
      ps.setInt(1, 1);
      // Leaving the second placeholder unset makes the error appear only at execution, with the
      // error.sql.badplaceholder message.
      SQLException e = assertThrows(SQLException.class, ps::executeQuery);
      assertEquals(DriverMessages.get("error.sql.badplaceholder"), e.getMessage());
    }
  }
}
