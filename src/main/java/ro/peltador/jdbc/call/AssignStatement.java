/*
 * Declares a single callback that assigns a value to a named field.
 */
package ro.peltador.jdbc.call;

public interface AssignStatement {
  public void assignField(String field, Object value );

}
