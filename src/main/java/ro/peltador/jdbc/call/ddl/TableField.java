package ro.peltador.jdbc.call.ddl;

/**
 * One column of a CREATE TABLE statement: its name and its type as written, e.g. DECIMAL(12,2).
 */
public class TableField
{
  private String name = null;
  private String type = null;

  public TableField(String name, String type)
  {
    this.name = name;
    this.type = type;
  }

  public String getName()
  {
    return name;
  }

  public String getType()
  {
    return type;
  }
}
