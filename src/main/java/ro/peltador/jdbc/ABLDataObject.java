/*
 * Exposes one table of a ProDataGraph as a forward-reading JDBC result set. Rows sit in the
 * dataObject list; pagePos indexes the current buffer while the inherited pos counts rows overall.
 * When the buffer runs out and the statement still has a cursor, next clears the list and calls
 * the statement's getMoreData, then reads the size of the same list, so the refill has to land in
 * this list. Column getters translate the 1-based JDBC index to the 0-based row index, set wasNull
 * and turn failures into SQLExceptions.
 */
package ro.peltador.jdbc;

import com.progress.open4gl.ProDataGraph;
import com.progress.open4gl.ProDataObject;

import java.sql.Array;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.GregorianCalendar;
import java.util.List;

import ro.peltador.jdbc.resources.ABLMessages;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class ABLDataObject extends AbstractResultSet {

  private ProDataGraph dataGraph;
  private int tableIndex;
  private List dataObject;

  private ResultSetMetaData metaData;
  private int pagePos;
  private boolean offEnd;

  /**
   * Instantiate a new object.
   * @param statement the parent statement
   * @param pdg data graph result from the statement
   * @param tableIndex table index in the original statement
   * @throws Exception if the table rows cannot be read from the data graph
   */
  public ABLDataObject(ABLStatement statement, ProDataGraph pdg, int tableIndex) throws Exception {
    super(statement);

    this.dataGraph = pdg;
    this.tableIndex = tableIndex;
    // Starts before the first row so that the first next moves to index 0.
    this.pagePos = -1;
    this.dataObject = dataGraph.getProDataObjects(tableIndex);
    // With no statement or no cursor handle, every row is already in the buffer and no further
    // page is fetched.
    this.offEnd = statement == null || statement.getCursorHandle() == null;
  }

  public void close() throws SQLException {
    if (!closed) {
      // The buffer is cleared only on the first close.
      this.dataObject.clear();
    }

    super.close();
  }

  public Array getArray(int columnIndex) throws SQLException {
    checkAvailable(columnIndex);
    try {
      ProDataObject row = (ProDataObject) dataObject.get(pagePos);
      List arr = row.getList(columnIndex - 1);
      wasNull = arr == null;
      // The ABL type name from the metadata is passed on so that ABLArrayField can convert date
      // elements.
      return arr == null ? null : new ABLArrayField(arr, getMetaData().getColumnTypeName(columnIndex));
    } catch (Exception ex) {
      throw new SQLException(ABLMessages.get("error.sql.badtype"));
    }
  }


  public boolean getBoolean(int columnIndex) throws SQLException {
    checkAvailable(columnIndex);
    try {
      // Null is checked on the raw value because the primitive getter cannot report it; the same
      // pattern is used by the other primitive getters.
      wasNull = ((ProDataObject) dataObject.get(pagePos)).get(columnIndex - 1) == null;
      return ((ProDataObject) dataObject.get(pagePos)).getBoolean(columnIndex - 1);
    } catch (Exception ex) {
      throw new SQLException(ABLMessages.get("error.sql.badtype"));
    }
  }

  public byte getByte(int columnIndex) throws SQLException {
    checkAvailable(columnIndex);
    try {
      wasNull = ((ProDataObject) dataObject.get(pagePos)).get(columnIndex - 1) == null;
      return ((ProDataObject) dataObject.get(pagePos)).getByte(columnIndex - 1);
    } catch (Exception ex) {
      throw new SQLException(ABLMessages.get("error.sql.badtype"));
    }
  }

  public byte[] getBytes(int columnIndex) throws SQLException {
    checkAvailable(columnIndex);
    try {
      byte[] ret = ((ProDataObject) dataObject.get(pagePos)).getBytes(columnIndex - 1);
      wasNull = ret == null;
      return ret;
    } catch (Exception ex) {
      throw new SQLException(ABLMessages.get("error.sql.badtype"));
    }
  }

  public Date getDate(int colIndex) throws SQLException {
    checkAvailable(colIndex);
    try {
      // getObject already yields a java.util.Date for DATE and TIMESTAMP columns; a null value
      // makes the cast result null, and the resulting NullPointerException is turned into a null
      // return.
      return new Date (((java.util.Date) getObject(colIndex)).getTime());
    } catch (NullPointerException ne) {
      // no data, return null
      return null;
    }
  }

  public double getDouble(int columnIndex) throws SQLException {
    checkAvailable(columnIndex);
    try {
      wasNull = ((ProDataObject) dataObject.get(pagePos)).get(columnIndex - 1) == null;
      return ((ProDataObject) dataObject.get(pagePos)).getDouble(columnIndex - 1);
    } catch (Exception ex) {
      throw new SQLException(ABLMessages.get("error.sql.badtype"));
    }
  }

  public float getFloat(int columnIndex) throws SQLException {
    checkAvailable(columnIndex);
    try {
      wasNull = ((ProDataObject) dataObject.get(pagePos)).get(columnIndex - 1) == null;
      return ((ProDataObject) dataObject.get(pagePos)).getFloat(columnIndex - 1);
    } catch (Exception ex) {
      throw new SQLException(ABLMessages.get("error.sql.badtype"));
    }
  }

  public int getInt(int columnIndex) throws SQLException {
    checkAvailable(columnIndex);
    try {
      wasNull = ((ProDataObject) dataObject.get(pagePos)).get(columnIndex - 1) == null;
      return ((ProDataObject) dataObject.get(pagePos)).getInt(columnIndex - 1);
    } catch (Exception ex) {
      throw new SQLException(ABLMessages.get("error.sql.badtype"));
    }
  }

  public long getLong(int columnIndex) throws SQLException {
    checkAvailable(columnIndex);
    try {
      wasNull = ((ProDataObject) dataObject.get(pagePos)).get(columnIndex - 1) == null;
      return ((ProDataObject) dataObject.get(pagePos)).getLong(columnIndex - 1);
    } catch (Exception ex) {
      throw new SQLException(ABLMessages.get("error.sql.badtype"));
    }
  }

  public ResultSetMetaData getMetaData() throws SQLException {
    checkClosed();
    if (this.metaData == null) {
      // Built on first use from the metadata of this table's index in the graph.
      metaData = new ABLDataObjectMetaData(dataGraph.getMetaData().getTableMetaData(tableIndex));
    }

    return metaData;
  }

  public Object getObject(int colIndex) throws SQLException {
    checkAvailable(colIndex);
    try {
      Object obj = ((ProDataObject) dataObject.get(pagePos)).get(colIndex - 1);
      wasNull = obj == null;
      if (wasNull)
        return obj;

      int type = getMetaData().getColumnType(colIndex);

      switch (type) {
      // special handling from ABL side. We need to change the object type
      // so we can work with java.util.Date instead of Calendar objects
      case Types.DATE:
      case Types.TIMESTAMP:
        // The ABL side delivers these as GregorianCalendar values, which are reduced to
        // java.util.Date here.
        return ((GregorianCalendar) obj).getTime();
      case Types.ARRAY:
        return getArray(colIndex);
      default:
        return obj;
      }
    } catch (Exception ex) {
      throw new SQLException(ABLMessages.get("error.rs.readerr"));
    }
  }

  public short getShort(int columnIndex) throws SQLException {
    checkAvailable(columnIndex);
    try {
      wasNull = ((ProDataObject) dataObject.get(pagePos)).get(columnIndex - 1) == null;
      return ((ProDataObject) dataObject.get(pagePos)).getShort(columnIndex - 1);
    } catch (Exception ex) {
      throw new SQLException(ABLMessages.get("error.sql.badtype"));
    }
  }

  public boolean isAfterLast() throws SQLException {
    checkClosed();
    // Before the first next nothing can be after the last row.
    if (pos == -1)
      return false;
    
    // Only meaningful once no more pages can come; example: with 3 buffered rows, a fourth next
    // leaves pagePos at 3, and 3 < 4 reports after last.
    if (offEnd && dataObject.size() < (pagePos + 1))
      return true;
    return false;
  }

  public boolean isLast() throws SQLException {
    checkClosed();
    // While more pages may be fetched, the current row is never reported as last.
    if (offEnd && dataObject.size() == (pagePos + 1))
      return true;
    return false;
  }

  public boolean next() throws SQLException {
    checkClosed();
    pos++;
    pagePos++;

    // do we have more records in our buffer?
    if (dataObject.size() > pagePos)
      return true;
 
    if (offEnd)
      return false;

    // clear and get more record
    dataObject.clear();
    offEnd = !statement.getMoreData();
    pagePos = 0;
   
    if (dataObject.size() > 0)
      return true;
    return false;
  }

}
