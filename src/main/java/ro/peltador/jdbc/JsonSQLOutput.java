/*
 * Serializes values handed to an SQLOutput into one JSON text. Each write method that produces
 * output appends a two-element array, holding a java.sql.Types code and the value, to a single
 * JSONStringer. That stringer is created on first use and shared by all later writes, so values
 * pile up in call order and toString returns the result. Stream, byte and reader inputs are read
 * fully first and then routed through writeBlob or writeString. writeObject lets an SQLData value
 * write its own attributes through this same instance.
 */
package ro.peltador.jdbc;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLOutput;
import java.sql.SQLXML;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Base64;
import java.util.Scanner;

import javax.sql.rowset.serial.SerialBlob;

import ro.peltador.jdbc.util.DataType;
import ro.peltador.json.JSONStringer;

/**
 * SQLOutput that writes each value as a JSON array of [sql type, value].
 */
public class JsonSQLOutput implements SQLOutput {

  /**
   * Null until the first write, which is how toString can return an empty string when nothing was
   * written.
   */
  private JSONStringer stringer;

  private JSONStringer getStringer() {
    if (stringer == null) {
      stringer = new JSONStringer();
    }
    return stringer;
  }

  @Override
  public void writeArray(Array arr) throws SQLException {
    throw new SQLException("Data type not supported.");
  }

  @Override
  public void writeAsciiStream(InputStream stream) throws SQLException {
    //convert and append
    if (stream != null) {
      // The \\A delimiter makes the whole stream a single token. An empty stream has no token and
      // writes nothing.
      Scanner s = new Scanner(stream, "UTF-8").useDelimiter("\\A");
      if (s.hasNext()) {
        // The whole text is tagged LONGVARCHAR, whatever its length.
        getStringer().array().value(Types.LONGVARCHAR).value(s.next()).endArray();
      }
    }
  }

  @Override
  public void writeBigDecimal(BigDecimal val) throws SQLException {
    if (val != null) {
      // Written as toString text rather than as a JSON number, so the scale is kept: new
      // BigDecimal("1.10") gives "1.10".
      getStringer().array()
        .value(DataType.getJdbcType(val))
        .value(val.toString())
        .endArray();
    }
  }

  @Override
  public void writeBinaryStream(InputStream is) throws SQLException {
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] data = new byte[16384];

      int nRead;
      // Reads up to 16384 bytes per call into a growing buffer until read returns -1.
      while ((nRead = is.read(data, 0, data.length)) != -1) {
        buffer.write(data, 0, nRead);
      }

      // Wrapping the bytes in a SerialBlob sends them down the same Base64 path as writeBlob, with
      // the type taken from the SerialBlob.
      writeBlob(new SerialBlob(buffer.toByteArray()));
    } catch (IOException e) {
      throw new SQLException("Stream read error", e);
    }
  }

  /**
   * The blob's bytes are written as Base64 text.
   */
  @Override
  public void writeBlob(Blob val) throws SQLException {
    // Blob positions start at 1, so getBytes(1, length) takes the whole content. The length is
    // cast to int.
    getStringer().array()
      .value(DataType.getJdbcType(val))
      .value(Base64.getEncoder().encodeToString(val.getBytes(1, (int) val.length())))
      .endArray();
  }

  @Override
  public void writeBoolean(boolean val) throws SQLException {
    getStringer().array()
      .value(Types.BOOLEAN)
      .value(val)
      .endArray();
  }

  @Override
  public void writeByte(byte val) throws SQLException {
    getStringer().array()
      .value(Types.TINYINT)
      .value(val)
      .endArray();
  }

  @Override
  public void writeBytes(byte[] bytes) throws SQLException {
    writeBlob(new SerialBlob(bytes));
  }

  @Override
  public void writeCharacterStream(Reader reader) throws SQLException {
    try {
      BufferedReader buffer = new BufferedReader(reader);
      StringBuffer sb = new StringBuffer();
      String line = null;

      // readLine strips line terminators, so the lines are joined with no separator: "a\nb" is
      // written as "ab".
      while ((line = buffer.readLine()) != null) {
        sb.append(line);
      }

      // An empty reader still writes an array holding an empty string, because writeString skips
      // only null.
      writeString(sb.toString());
    } catch (IOException e) {
      throw new SQLException("Reader error", e);
    }
  }

  @Override
  public void writeClob(Clob val) throws SQLException {
    // A null Clob writes nothing. getSubString(1, length) reads the whole text, since positions
    // start at 1.
    if (val != null) {
      getStringer().array()
        .value(DataType.getJdbcType(val))
        .value(val.getSubString(1, (int) val.length()))
        .endArray();
    }
  }

  @Override
  public void writeDate(Date val) throws SQLException {
  }

  @Override
  public void writeDouble(double val) throws SQLException {
    getStringer().array()
      .value(Types.DOUBLE)
      .value(val)
      .endArray();
  }

  @Override
  public void writeFloat(float val) throws SQLException {
    getStringer().array()
      .value(Types.FLOAT)
      .value(val)
      .endArray();
  }

  @Override
  public void writeInt(int val) throws SQLException {
    getStringer().array()
      .value(Types.INTEGER)
      .value(val)
      .endArray();
  }

  @Override
  public void writeLong(long val) throws SQLException {
    getStringer().array()
      .value(Types.BIGINT)
      .value(val)
      .endArray();
  }

  @Override
  public void writeNClob(NClob val) throws SQLException {
    // Same as writeClob: a null value writes nothing, and the text is read from position 1.
    if (val != null) {
      getStringer().array()
        .value(DataType.getJdbcType(val))
        .value(val.getSubString(1, (int) val.length()))
        .endArray();
    }
  }

  @Override
  public void writeNString(String val) throws SQLException {
    if (val != null) {
      // The type code comes from DataType.ablToJdbcType applied to the string itself, as in
      // writeString.
      getStringer().array()
        .value(DataType.ablToJdbcType(val))
        .value(val)
        .endArray();
    }
  }

  @Override
  public void writeObject(SQLData val) throws SQLException {
    if (val != null) {
      // The SQLData writes its attributes back through this object, so each one is appended as its
      // own array, in the order writeSQL calls them.
      val.writeSQL(this);
    }
  }

  @Override
  public void writeRef(Ref ref) throws SQLException {
    // Nothing to do here
  }

  @Override
  public void writeRowId(RowId rowId) throws SQLException {
    // Nothing to do here
  }

  @Override
  public void writeSQLXML(SQLXML xml) throws SQLException {
    // Nothing to do here
  }

  @Override
  public void writeShort(short val) throws SQLException {
    // Nothing to do here
  }

  @Override
  public void writeString(String val) throws SQLException {
    // Null writes nothing. Otherwise the type is chosen from the string by DataType.ablToJdbcType.
    if (val != null) {
      getStringer().array()
        .value(DataType.ablToJdbcType(val))
        .value(val.toString())
        .endArray();
    }
  }

  @Override
  public void writeStruct(Struct struct) throws SQLException {
    // Nothing to do here
  }

  @Override
  public void writeTime(Time time) throws SQLException {
    // Nothing to do here
  }

  @Override
  public void writeTimestamp(Timestamp timestamp) throws SQLException {
    // Nothing to do here
  }

  @Override
  public void writeURL(URL url) throws SQLException {
    // Nothing to do here
  }

  @Override
  public String toString() {
    return stringer == null ? "" : stringer.toString();
  }

}
