/*
 * Common contract for parsed statements. getType reports one of the TYPE_ kinds, and the SQL text
 * can be both read and set.
 */
package ro.peltador.jdbc.call;

public interface IStatement {
	static final public int TYPE_UNKNOWN    =0;
	static final public int TYPE_SELECT     =1;
	static final public int TYPE_INSERT     =2;
	static final public int TYPE_UPDATE     =3;
	static final public int TYPE_DELETE     =4;
	static final public int TYPE_SPCALL     =5;
	static final public int TYPE_BATCH      =6;
	static final public int TYPE_DDL_CREATE =6;
	static final public int TYPE_DDL_UPDATE =7;
	static final public int TYPE_DDL_DROP   =8;

	int          getType();
	String       getSql();
	void         setSql(String sql);
}
