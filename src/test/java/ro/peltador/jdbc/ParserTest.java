/*
 * Unit tests of the statement classes in the call package. Statement.parseSql reads SQL text into
 * a statement object, and getSql renders it as ABL text. parseAbl reads ABL query text directly.
 * Only nativeSqlGivesTheAblText opens a connection; the other tests parse and render offline. The
 * expected strings pin down how each clause, literal and operator is rewritten, how insert values
 * are typed, the DDL, CALL and USE forms, and which text both parsers refuse.
 */
package ro.peltador.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import ro.peltador.jdbc.call.Buffer;
import ro.peltador.jdbc.call.DeleteStatement;
import ro.peltador.jdbc.call.Field;
import ro.peltador.jdbc.call.InCriteria;
import ro.peltador.jdbc.call.InsertStatement;
import ro.peltador.jdbc.call.SelectStatement;
import ro.peltador.jdbc.call.Statement;
import ro.peltador.jdbc.call.UseStatement;
import ro.peltador.jdbc.call.ddl.CreateTableStatement;
import ro.peltador.jdbc.resources.DriverMessages;

class ParserTest {

  /**
   * Parses the SQL text and returns its ABL rendering; a parse failure surfaces as the
   * SQLException.
   */
  private static String sql(String text) throws SQLException {
    return Statement.parseSql(text).getSql();
  }

  @Test
  void nativeSqlGivesTheAblText() throws Exception {
    try (Connection conn = TestDb.connect("")) {
      // SELECT becomes "for each" with a fields list, and the ORDER BY column is qualified with
      // its table: Name DESC becomes Customer.Name desc.
      assertEquals("for each Customer fields (Name) where Balance > 100 order by Customer.Name desc",
          conn.nativeSQL("SELECT Name FROM Customer WHERE Balance > 100 ORDER BY Name DESC"));
      assertEquals("for each Customer as c, each Order as o where o.Cust-Num = c.Cust-Num",
          conn.nativeSQL("SELECT * FROM Customer c, Order o WHERE o.Cust-Num = c.Cust-Num"));
      // INSERT becomes "create ... set". The doubled quote in 'O''Brien' becomes one apostrophe,
      // and the value is written without quotes.
      assertEquals("create Customer set Cust-Num = 100, Name = O'Brien",
          conn.nativeSQL("INSERT INTO Customer (Cust-Num, Name) VALUES (100, 'O''Brien')"));
      assertEquals("update Customer set Balance = 1.5 where Cust-Num = 100",
          conn.nativeSQL("update Customer set Balance = 1.5 where Cust-Num = 100"));
      assertEquals("delete Customer where Cust-Num = 100", conn.nativeSQL("DELETE FROM Customer WHERE Cust-Num = 100"));
      // A single-quoted SQL string becomes a double-quoted ABL string with each inner double quote
      // doubled: 'Say "Hi"' renders as "Say ""Hi""".
      assertEquals("for each Customer fields (Name) where Name = \"Say \"\"Hi\"\"\"",
          conn.nativeSQL("SELECT Name FROM Customer WHERE Name = 'Say \"Hi\"'"));
      // In the call escape each argument is tagged with its mode and JDBC type: CHARACTER is shown
      // as VARCHAR, the OUT placeholder as null, and 'x' loses its quotes.
      assertEquals("call sports.customerOrders ([in:INTEGER] 1, [out:INTEGER] null, [inout:VARCHAR] x)",
          conn.nativeSQL("{call sports.customerOrders(1, OUT INTEGER ?, INOUT CHARACTER 'x')}"));
      // Two statements separated by semicolons render one per line, each ending in ";\n".
      assertEquals("create t set a = 1;\ndelete t;\n", conn.nativeSQL("INSERT INTO t (a) VALUES (1); DELETE FROM t;"));
      // text the SQL grammar refuses is read as ABL
      assertEquals("for first Customer where Cust-Num = 1", conn.nativeSQL("FOR FIRST Customer WHERE Cust-Num = 1"));
    }
  }

  @Test
  void selectClauses() throws Exception {
    // The quotes around "Order" are dropped and ORDER BY 1 resolves to the first select item,
    // c.Name. The alias n replaces the field in the fields list. LIMIT and OFFSET do not appear in
    // the ABL text but are kept as numbers on the statement.
    SelectStatement s = (SelectStatement) Statement.parseSql("SELECT DISTINCT c.Name AS n, o.* FROM sports.Customer c "
        + "LEFT OUTER JOIN \"Order\" o ON o.Cust-Num = c.Cust-Num ORDER BY 1 DESC LIMIT 5 OFFSET 2");
    assertEquals("distinct each sports.Customer as c fields (n), each Order as o where o.Cust-Num = c.Cust-Num order by c.Name desc",
        s.getSql());
    // The second buffer, Order, records the LEFT OUTER JOIN.
    assertEquals(Buffer.JOIN_LEFT_OUTER, s.getBuffers().get(1).getJoinType());
    assertEquals(5, s.getLimit());
    assertEquals(2, s.getOffset());
    // GROUP BY becomes "break by" qualified with the alias c and marked asc. The aggregates appear
    // as count(*) and, for sum(Balance) total, as the alias total.
    assertEquals("for each Customer as c fields (Country, count(*), total) break by c.Country asc",
        sql("select Country, COUNT(*), sum(Balance) total from Customer c group by Country"));
    // An upper() call over an array element is split into three parts: the function, the field
    // name and the extent index, here "upper", "Monthly" and 2.
    Field fn = ((SelectStatement) Statement.parseSql("SELECT upper(Monthly[2]) FROM Customer")).getBuffers().get(0)
        .getFields().iterator().next();
    assertEquals("upper Monthly 2", fn.getDbFunction() + " " + fn.getName() + " " + fn.getExtent());
  }

  @Test
  void conditionsAndTheirValues() throws Exception {
    // LIKE 'A%' becomes MATCHES "A*"; NOT IN becomes NOT over an or-chain; IS NULL and IS NOT NULL
    // become = ? and <> ?; != becomes <>. Both the {d} escape and the bare date render as
    // mm/dd/yyyy, TRUE becomes true, and the timestamp gains a T and .000 milliseconds.
    assertEquals("for each Customer where (Name MATCHES \"A*\" OR NOT (City = \"x\" or City = \"y\")) AND Phone = ? "
        + "AND Country <> ? AND NOT Balance >= 1.5 AND Cust-Num <> 3 AND Cust-Num <> 4 AND Cust-Num < 5 "
        + "AND Cust-Num <= 6 AND Cust-Num > 0 AND Since = 01/31/2020 AND Since < 02/03/2021 AND Active = true "
        + "AND Ship-Time > {ts '2020-01-02T10:11:12.000'} AND Sales-Rep = ?",
        sql("SELECT * FROM Customer WHERE (Name LIKE 'A%' OR City NOT IN ('x', 'y')) AND Phone IS NULL "
            + "AND Country IS NOT NULL AND NOT Balance >= 1.5 AND Cust-Num <> 3 AND Cust-Num != 4 AND Cust-Num < 5 "
            + "AND Cust-Num <= 6 AND Cust-Num > 0 AND Since = {d '2020-01-31'} AND Since < 2021-02-03 AND Active = TRUE "
            + "AND Ship-Time > {ts '2020-01-02 10:11:12'} AND Sales-Rep = ?"));
    // A NOT EXISTS subquery becomes NOT Order o FIND-FIRST with the subquery's condition.
    assertEquals("for each Customer as c fields (Name) where NOT Order o FIND-FIRST o.Cust-Num = c.Cust-Num",
        sql("SELECT Name FROM Customer c WHERE NOT EXISTS (SELECT * FROM Order o WHERE o.Cust-Num = c.Cust-Num)"));
    // An unquoted time literal is rendered as a quoted string.
    assertEquals("for each Customer where Phone = \"12:30:00\"", sql("SELECT * FROM Customer WHERE Phone = 12:30:00"));
    // Built directly, an IN criterion expands to a parenthesised or-chain of equalities.
    assertEquals("(Cust-Num = 1 or Cust-Num = 2)", new InCriteria("Cust-Num", "IN", List.of(1, 2)).toString());
    // a filter set before the buffer
    DeleteStatement delete = new DeleteStatement();
    // The filter is taken from a parsed DELETE and attached to a fresh statement before its buffer
    // is set; the result matches the parsed text.
    delete.setFilter(((DeleteStatement) Statement.parseSql("DELETE FROM t WHERE a = 1")).getFilter());
    delete.setBuffer("t");
    assertEquals("delete t where a = 1", delete.getSql());
  }

  @Test
  void insertValuesAreTypedAndDdlCallUseAreBuilt() throws Exception {
    // Each literal keeps its own Java type: 1 stays an Integer, while 3000000000 exceeds the int
    // range and becomes a Long. '' gives an empty string, and NULL and ? both give a null value.
    // The timestamp written with T and .400 reads back as the same instant as .4.
    InsertStatement ins = (InsertStatement) Statement.parseSql(
        "INSERT INTO t VALUES ('a''b', '', 1, 3000000000, 1.5, FALSE, NULL, 2024-03-05, {ts '2024-03-05T10:20:30.400'},"
        + " {ts '2024-03-05 10:20:30.5'}, ?)");
    List<Object> values = new ArrayList<>();
    for (Field f : ins.getBuffer().getFields()) {
      values.add(f.getValue());
    }
    assertEquals(Arrays.asList("a'b", "", 1, 3000000000L, 1.5, false, null, Date.valueOf("2024-03-05"),
        Timestamp.valueOf("2024-03-05 10:20:30.4"), Timestamp.valueOf("2024-03-05 10:20:30.5"), null), values);
    CreateTableStatement ct = (CreateTableStatement) Statement.parseSql(
        "CREATE TABLE IF NOT EXISTS t1 (id INTEGER, amt DECIMAL(12, 2), name varchar(20))");
    // IF NOT EXISTS moves after the table name, the space in DECIMAL(12, 2) is removed, and the
    // lower-case varchar keeps its case.
    assertEquals("CREATE TABLE t1 IF NOT EXISTS (id INTEGER, amt DECIMAL(12,2), name varchar(20))", ct.getSql());
    assertEquals("[id = INTEGER, amt = DECIMAL(12,2), name = varchar(20)]", ct.getBuffer().getFields().toString());
    assertEquals("call warehouse.stockOf", sql("CALL warehouse.stockOf"));
    // The double quotes around the catalog name are removed.
    assertEquals("warehouse", ((UseStatement) Statement.parseSql("use \"warehouse\"")).getCatalog());
  }

  @Test
  void ablQueries() throws Exception {
    // parseAbl rewrites the query: GT becomes >, NE becomes <>, and 'USA' becomes "USA". The
    // EXCEPT list gains commas, each BY becomes an "order by" entry with DESCENDING shortened to
    // desc and a missing direction set to asc, the trailing period is dropped, and FOR EACH is
    // lower-cased.
    assertEquals("for each Customer except (Phone, Monthly) where Balance > 100 AND (City = \"Boston\" OR Country <> \"USA\"), "
        + "each Order left outer-join of Customer where Order-Date < 12/31/2020 AND Amount >= ? use-index CustOrder "
        + "order by Customer.Name desc, Order.Amount asc",
        Statement.parseAbl("FOR EACH Customer EXCEPT (Phone Monthly) WHERE Balance GT 100 AND (City = \"Boston\" "
            + "OR Country NE 'USA'), EACH Order LEFT OUTER-JOIN OF Customer WHERE Order-Date < 12/31/2020 "
            + "AND Amount >= ? USE-INDEX CustOrder BY Customer.Name DESCENDING BY Order.Amount.").getSql());
    // LE becomes <=, and the unqualified break by Country becomes Customer.Country asc. The
    // trailing colon is dropped, and matches, begins, and and not come out as MATCHES, BEGINS, AND
    // and NOT.
    assertEquals("for first Customer fields (Country) where Name MATCHES \"*a*\" AND NOT Name BEGINS \"B\" "
        + "AND Monthly[2] <= 0 break by Customer.Country asc",
        Statement.parseAbl("for first Customer fields (Country) where Name matches \"*a*\" and not Name begins \"B\" "
            + "and Monthly[2] LE 0 break by Country:").getSql());
  }

  @Test
  void invalidTextIsRefused() {
    // parseSql refuses ABL text, trailing junk, two statements in one text, an unclosed
    // parenthesis and an unclosed quote. Each message is the error.sql.badstatement text with the
    // input filled in.
    for (String text : new String[] { "FOR EACH Customer", "SELECT * FROM Customer WHERE Name = 'x' junk",
        "SELECT * FROM Customer; DELETE FROM t", "INSERT INTO t VALUES (1", "SELECT * FROM t WHERE a = 'open" }) {
      SQLException e = assertThrows(SQLException.class, () -> Statement.parseSql(text), text);
      assertEquals(DriverMessages.get("error.sql.badstatement", text), e.getMessage());
    }
    // parseAbl refuses SQL text, an empty WHERE and a doubled period.
    for (String text : new String[] { "SELECT * FROM Customer", "FOR EACH Customer WHERE", "FOR EACH Customer.." }) {
      assertThrows(SQLException.class, () -> Statement.parseAbl(text), text);
    }
  }
}
