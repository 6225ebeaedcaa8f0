/*
 * Statement tied to one buffer, set either as an object or by name.
 */
package ro.peltador.jdbc.call;

public interface IBatchStatement extends IStatement {
	void setBuffer(Buffer buffer);
	void setBuffer(String name);
	Buffer getBuffer();
}
