/*
 * Tests on live connections covering catalogs, database metadata, closing, and unsupported
 * features. They list the catalogs and switch between them with USE, setCatalog and the catalog
 * option. They also check the names and versions that metadata reports, and that closing a
 * connection closes every statement and result set it opened. The rest exercise abort with a
 * network timeout and the operations that must throw SQLFeatureNotSupportedException.
 */
package ro.peltador.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.h2.engine.Constants;
import org.junit.jupiter.api.Test;

/**
 * Catalogs; database metadata, closing things and unsupported features.
 */
class MetaDataTest {

  @Test
  void catalogsAreListedAndSet() throws SQLException {
    try (Connection conn = TestDb.connect("")) {
      List<String> catalogs = new ArrayList<>();
      // The statement behind the catalog result set is kept so the test can confirm that closing
      // the result set also closed that statement.
      ResultSet rs = conn.getMetaData().getCatalogs();
      Statement query = rs.getStatement();
      while (rs.next())
        catalogs.add(rs.getString("TABLE_CAT"));
      rs.close();
      // Exactly two catalogs, in this order.
      assertEquals(List.of("sports", "warehouse"), catalogs);
      assertTrue(query.isClosed());

      try (Statement st = conn.createStatement()) {
        // USE is an update-style statement, so execute returns false, yet it still switches the
        // connection's catalog.
        assertFalse(st.execute("USE warehouse"));
        assertEquals("warehouse", conn.getCatalog());
      }
      conn.setCatalog("sports");
      assertEquals("sports", conn.getCatalog());
      // A setCatalog to an unknown name throws and leaves the current catalog as it was.
      assertThrows(SQLException.class, () -> conn.setCatalog("nowhere"));
      assertEquals("sports", conn.getCatalog());
      assertTrue(conn.isValid(5));
    }
    // The catalog option picks the catalog a new connection starts in.
    try (Connection conn = TestDb.connect(";catalog=warehouse")) {
      assertEquals("warehouse", conn.getCatalog());
    }
  }

  @Test
  void namesVersionsAndClosing() throws SQLException {
    Connection conn = TestDb.connect("");
    DatabaseMetaData meta = conn.getMetaData();
    assertEquals(ABLDatabaseMetaData.ABL_PRODUCT_NAME, meta.getDatabaseProductName());
    assertEquals(ABLDatabaseMetaData.ABL_DRIVER_NAME, meta.getDriverName());
    // The driver version is the text "major.minor" built from the two ABLDriver constants.
    assertEquals(ABLDriver.MAJOR_VERSION + "." + ABLDriver.MINOR_VERSION, meta.getDriverVersion());
    assertEquals(Constants.VERSION_MAJOR, meta.getDatabaseMajorVersion());
    assertEquals(TestDb.USER, meta.getUserName());
    // Only the prefix is checked, so anything the reported URL carries after TestDb.URL is
    // ignored.
    assertTrue(meta.getURL().startsWith(TestDb.URL));
    assertSame(conn, meta.getConnection());

    Statement st = conn.createStatement();
    // With closeOnCompletion set, closing the statement's last result set closes the statement
    // too.
    st.closeOnCompletion();
    st.executeQuery("SELECT Cust-Num FROM Customer").close();
    assertTrue(st.isClosed());

    // None of these is closed explicitly. Closing the connection must close the prepared, the
    // callable and the plain statement, and the open result set as well.
    PreparedStatement ps = conn.prepareStatement("SELECT Name FROM Customer WHERE Cust-Num = ?");
    CallableStatement cs = conn.prepareCall("{call customerList(?)}");
    Statement plain = conn.createStatement();
    ResultSet rs = plain.executeQuery("SELECT Name FROM Customer");
    conn.close();
    assertTrue(ps.isClosed() && cs.isClosed() && plain.isClosed() && rs.isClosed());
  }

  @Test
  void abortAndNetworkTimeout() throws SQLException {
    Connection conn = TestDb.connect("");
    List<Runnable> tasks = new ArrayList<>();
    // The executor only collects tasks, so the test can see that setNetworkTimeout submits exactly
    // one, and can run it itself before aborting. The timeout, in milliseconds, reads back
    // unchanged.
    conn.setNetworkTimeout(tasks::add, 30);
    assertEquals(30, conn.getNetworkTimeout());
    assertEquals(1, tasks.size());
    tasks.get(0).run();
    // Runnable::run runs the abort work in the calling thread, so the connection is already closed
    // when abort returns.
    conn.abort(Runnable::run);
    assertTrue(conn.isClosed());
  }

  @Test
  void unsupportedFeaturesThrow() throws SQLException {
    try (Connection conn = TestDb.connect(""); Statement st = conn.createStatement()) {
      // The driver has no transactions, so rollback and savepoints throw; scrollable statements,
      // getTables, moving backward and updating through a result set are also unsupported.
      assertThrows(SQLFeatureNotSupportedException.class, conn::rollback);
      assertThrows(SQLFeatureNotSupportedException.class, conn::setSavepoint);
      assertThrows(SQLFeatureNotSupportedException.class,
          () -> conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY));
      assertThrows(SQLFeatureNotSupportedException.class, () -> conn.getMetaData().getTables(null, null, "%", null));
      ResultSet rs = st.executeQuery("SELECT Cust-Num FROM Customer");
      assertThrows(SQLFeatureNotSupportedException.class, rs::previous);
      assertThrows(SQLFeatureNotSupportedException.class, () -> rs.updateInt(1, 0));
      assertFalse(conn.getMetaData().supportsTransactions());
    }
  }
}
