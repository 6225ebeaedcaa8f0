/*
 * Base for parsed statements, holding a type code and the source text. parseStatement tries the
 * SQL grammar first and falls back to the parseAbl grammar. When both fail it logs the text as
 * severe and rethrows the second error. Each parse method turns any failure into an SQLException
 * carrying the same driver message.
 */
package ro.peltador.jdbc.call;

import java.sql.SQLException;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;

import ro.peltador.jdbc.AbstractConnection;
import ro.peltador.jdbc.parser.ProgressLexer;
import ro.peltador.jdbc.parser.ProgressParser;
import ro.peltador.jdbc.parser.SQLLexer;
import ro.peltador.jdbc.parser.SQLParser;
import ro.peltador.jdbc.resources.DriverMessages;

public class Statement implements IStatement {

	protected int type;
	private String sql = null;

	protected Statement() {

	}

	public static IStatement parseStatement(AbstractConnection conn, String sql) throws SQLException {
		IStatement statement = null;
		conn.getLogger().finer("Parse sql: "+sql);
		try {
			try {
				// The first parser's error is discarded; only the fallback's exception can reach
				// the caller.
				statement = parseSql(sql);
			} catch (SQLException ex) {
				statement = parseAbl(sql);
			}
			// The message is built even when finer logging is off. For a statement whose getSql
			// resolves its contents, as SelectStatement's does, that work happens here.
			conn.getLogger().finer("Parsed statement: "+statement.getSql());
			return statement;
		} catch (SQLException ex) {
			conn.getLogger().severe("Error parsing statement: "+sql);
			throw ex;
		}
	}
	
	public static IStatement parseAbl(String sql) throws SQLException {
		try {
			ProgressLexer lexer = new ProgressLexer(new ANTLRStringStream(sql));
			ProgressParser parser = new ProgressParser(new CommonTokenStream(lexer));
			IStatement stm = parser.singleStatement();
			// Keeps the original text on the parsed statement; subclasses that override getSql
			// render their own text instead.
			stm.setSql(sql);
			return stm;
		} catch (Exception e) {
			throw new SQLException(DriverMessages.get("error.sql.badstatement", sql));
		}
	}

	public static IStatement parseSql(String sql) throws SQLException {
		try {
			SQLLexer lexer = new SQLLexer(new ANTLRStringStream(sql));
			SQLParser parser = new SQLParser(new CommonTokenStream(lexer));
			IStatement stm = parser.singleStatement();
			stm.setSql(sql);
			return stm;
		} catch (Exception e) {
			throw new SQLException(DriverMessages.get("error.sql.badstatement", sql));
		}
	}

	public int getType() {
		return type;
	}
	
	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}
	
	public String toString() {
		return getSql();
	}
}
