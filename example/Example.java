/*
 * Connects with the URL given as the first argument, or a built-in default, then runs a query and
 * prints each row, runs an INSERT and prints its row count, and calls a procedure and prints the
 * two values it returns.
 */
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

/**
 * Example: query, update and call a procedure on the sample service of an ABL application server.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    String url = args.length > 0 ? args[0] : "jdbc:abl:localhost:5162:sports";
    // Try-with-resources closes the connection when main ends, also when a statement throws.
    try (Connection conn = DriverManager.getConnection(url, "demo", "demo")) {
      Statement stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery("SELECT Cust-Num, Name, City FROM Customer WHERE Country = 'USA' ORDER BY Name");
      while (rs.next())
        System.out.println(rs.getInt(1) + " " + rs.getString("Name") + " (" + rs.getString("City") + ")");

      int count = stmt.executeUpdate("INSERT INTO Salesrep (Sales-Rep, Rep-Name, Region) VALUES ('XY', 'Xena Young', 'East')");
      System.out.println("Inserted rows: " + count);

      CallableStatement call = conn.prepareCall("{call customerOrders(?, ?, ?)}");
      call.setInt(1, 1);
      call.registerOutParameter(2, Types.INTEGER);
      call.setString(3, "orders");
      // Parameter 3 is both set and registered, so it goes in with its value and comes back as
      // INOUT.
      call.registerOutParameter(3, Types.VARCHAR);
      call.execute();
      System.out.println("Orders of customer 1: " + call.getInt(2) + ", note: " + call.getString(3));
    }
  }
}
