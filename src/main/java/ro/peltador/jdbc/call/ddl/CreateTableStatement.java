package ro.peltador.jdbc.call.ddl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.stream.Collectors;

import ro.peltador.jdbc.call.Buffer;
import ro.peltador.jdbc.call.IBatchStatement;
import ro.peltador.jdbc.call.Statement;

/**
 * Batch statement for CREATE TABLE. The SQL text names the buffer and, when requested, appends IF
 * NOT EXISTS after that name, then the column definitions.
 */
public class CreateTableStatement
    extends Statement
    implements IBatchStatement
{
  private Buffer buffer = null;
  private boolean ifNotExists = false;
  private ArrayList<TableField> fields = null;

/**
 * Constructor for the class
 */
  public CreateTableStatement()
  {
    super();
    this.type = Statement.TYPE_DDL_CREATE;
  }

/**
 * Sets the buffer in which to operate
 *
 * @param buffer
 *         the new buffer
 */
  public void setBuffer(Buffer buffer)
  {
    this.buffer = buffer;
  }

/**
 * Sets the buffer in which to operate
 *
 * @param name
 *         the name of the new buffer
 */
  public void setBuffer(String name)
  {
    // Wraps the name in a new Buffer, replacing any buffer set before.
    this.setBuffer(new Buffer(name));
  }

/**
 * Gets the current buffer in which to operate
 *
 * @return the buffer object
 */
  public Buffer getBuffer()
  {
    return this.buffer;
  }

  public boolean isIfNotExists()
  {
    return ifNotExists;
  }

  public void setIfNotExists(boolean ifNotExists)
  {
    this.ifNotExists = ifNotExists;
  }

  public void addField(TableField field) throws SQLException
  {
    // The field list stays null until the first field is added, so code reading it must handle
    // null.
    if (fields == null)
      fields = new ArrayList<TableField>();
    fields.add(field);
    // executeBatch sends only the buffer's fields, so each column goes there too, its type as value
    if (buffer != null)
      buffer.addField(field.getName(), field.getType());
  }

/**
 * Returns the prepared SQL statement string
 *
 * @return the rewritten SQL statement
 */
  @Override
  public String getSql()
  {
    //convert the SQL statement
    return "CREATE TABLE " + this.getBuffer().getName() + (ifNotExists ? " IF NOT EXISTS" : "") + (fields == null ? ""
        : fields.stream().map(f -> f.getName() + " " + f.getType()).collect(Collectors.joining(", ", " (", ")")));
  }

/**
 * Return the converted SQL statement
 *
 * @return SQL statement
 */
  @Override
  public String toString()
  {
    // Same text as getSql, so a buffer must be set first because getSql reads its name.
    return this.getSql();
  }
}
