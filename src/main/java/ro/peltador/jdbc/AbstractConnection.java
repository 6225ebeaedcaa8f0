/*
 * Implements the shared part of a JDBC connection and leaves the actual server login to a subclass
 * through makeSrvConnection. The constructor folds name=value pairs from the URL into the
 * properties and rebuilds the stored URL without credentials. It then attaches an optional log
 * file and finally calls makeSrvConnection. Statements register through addStatement and
 * unregister through removeStatement, both under the statements lock, and close() closes any that
 * are still open. Many optional JDBC features first call checkClosed and then throw
 * SQLFeatureNotSupportedException.
 */
package ro.peltador.jdbc;

import java.lang.ref.WeakReference;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import ro.peltador.jdbc.resources.DriverMessages;

public abstract class AbstractConnection implements Connection {
	/**
	 * The default catalog name for the connection.
	 */
	protected String catalog = null;

	/**
	 * Boolean representing a closed connection.
	 */
	protected boolean isClosed;

	/**
	 * Boolean representing a read only connection.
	 */
	protected boolean isReadOnly;

	/**
	 * Maintain statements object.
	 */
	protected final ArrayList<WeakReference<ABLStatement>> statements = new ArrayList<WeakReference<ABLStatement>>();

	/**
	 * Maximum numeric precision.
	 */
	protected final int maxPrecision = 10;

	/**
	 * Only stored and returned here, and commit() sends nothing to the server whatever this value
	 * is.
	 */
	protected boolean autoCommit = true;

	protected String proVersion = null;
	/**
	 * Replaced by setWarnings and cleared by clearWarnings, and no chaining happens in this class.
	 */
	protected SQLWarning warnings = null;
	/**
	 * url ends up as the base URL plus every non-credential property, as rebuilt by the
	 * constructor.
	 */
	protected String url, userName;

	/**
	 * Session object.
	 */
	protected byte[] sessObject = null;

	/**
	 * Connection properties
	 */
	protected Properties connInfo = null;

	/**
	 * Connection logger object.
	 */
	protected final Logger logger;

	/**
	 * The log file handler this connection added to the shared logger; removed and closed when the
	 * connection closes.
	 */
	private Handler logHandler = null;
	
	/**
	 * Database driver object.
	 */
	protected final AbstractDriver driver;
	/**
	 * Returned by getNetworkTimeout and not assigned anywhere in this class.
	 */
	protected int timeOut;

	
	/**
	 * Example: "base;a=1;user=x" with null info gives info {a=1, user=x} and this.url "base;a=1".
	 * Properties iterates in no fixed order, so the appended pairs can come out in any order. With
	 * no ';' and null info, info stays null and is passed on as null.
	 */
	public AbstractConnection(final AbstractDriver driver, String url, Properties info) throws SQLException {
		final String[] urlInfo = url.split(AbstractDriver.PROP_DELIMITER);

		// Index 0 is the base URL, so only the later segments are properties.
		for (int i = 1; i < urlInfo.length; i++) {
			if (info == null) {
				info = new Properties();
			}
			// A limit of 2 keeps later '=' in the value, so "k=a=b" gives key k and value "a=b". A
			// segment without '=' is dropped.
			final String[] propInfo = urlInfo[i].split(AbstractDriver.PROP_VALUE_DELIMITER, 2);
			if (propInfo.length == 2) {
				// A URL value overwrites a value for the same key already in info.
				info.setProperty(propInfo[0], propInfo[1]);
			}
		}
		url = urlInfo[0];

		if (info != null) {
			final StringBuffer sbUrl = new StringBuffer(url);

			for (final String name : info.stringPropertyNames()) {
				// User and password go into info but never into this.url, so getUrl does not carry
				// them.
				if (!AbstractDriver.OPTION_USER.equals(name) && !AbstractDriver.OPTION_PASSWORD.equals(name)) {
					sbUrl.append(AbstractDriver.PROP_DELIMITER).append(name).append(AbstractDriver.PROP_VALUE_DELIMITER).append(info.getProperty(name));
				}
			}
			this.url = sbUrl.toString();
		} else {
			this.url = url;
		}

		this.driver = driver;
		this.connInfo = info;
		// The logger is named by the base URL, so connections to the same base share one Logger
		// instance. For that reason close() removes only its own handler.
		this.logger = Logger.getLogger(url);
		// This must run after driver is assigned, because setupLogger reads
		// driver.getParentLogger().
		setupLogger(info);
		makeSrvConnection(url, info);
	}

	/**
	 * Setup logger level and file store.
	 * 
	 * @param connInfo
	 *            provided connection description
	 */
	protected void setupLogger(final Properties connInfo) {
		// File logging is set up only when the log-file key is present, and the key names
		// themselves come from DriverMessages.
		if (connInfo != null && connInfo.containsKey(DriverMessages.get("logFile"))) {
			Level logLevel;
			try {
				// Level.parse throws on a null or unknown name, so a missing or misspelled level
				// falls back to INFO.
				logLevel = Level.parse(connInfo.getProperty(DriverMessages.get("logLevel")));
			} catch (final Exception ex) {
				logLevel = Level.INFO;
			}

			try {
				// If creating the handler or any later step throws, the exception is swallowed and
				// logHandler stays null, so close() has no handler to remove.
				final Handler handler = new FileHandler(connInfo.getProperty(DriverMessages.get("logFile")));
				handler.setFormatter(new SimpleFormatter());
				logger.setLevel(logLevel);
				logger.setParent(driver.getParentLogger());
				logger.addHandler(handler);
				// This is recorded only after the handler is attached, so close() never removes a
				// handler that was not added.
				logHandler = handler;
			} catch (final Exception ex) {
			}
		}
	}

	@Override
	public boolean isWrapperFor(final Class<?> iface) throws SQLException {
		return false;
	}

	@Override
	public <T> T unwrap(final Class<T> iface) throws SQLException {
		return null;
	}

	@Override
	public void clearWarnings() throws SQLException {
		checkClosed();
		warnings = null;
	}

	/**
	 * The list is copied and emptied under the lock, and the statements are closed outside it. Any
	 * removeStatement call made while a statement closes therefore finds an empty list. Null slots
	 * and collected referents are skipped.
	 */
	@Override
	public void close() throws SQLException {
		try {
			final ArrayList<WeakReference<ABLStatement>> tmpList;
			synchronized (statements) {
				tmpList = new ArrayList<>(statements);
				statements.clear();
			}

			for (int i = 0; i < tmpList.size(); i++) {
				final WeakReference<ABLStatement> wr = tmpList.get(i);
				if (wr != null) {
					final Statement stmt = wr.get();
					if (stmt != null && !stmt.isClosed()) {
						try {
							logger.warning("Closing open statement.");
							stmt.close();
						} catch (final SQLException ex) {
							logger.log(Level.WARNING, "Error closing open statement.", ex);
						}
					}
				}
			}
		} catch (final Exception ex) {
			// ignore
		} finally {
			// This runs in finally, so the connection is marked closed even if closing a statement
			// fails. A second close() finds an empty list.
			isClosed = true;
			// Only after a login: a failed connect still logs its error to the file after this.
			if (logHandler != null && sessObject != null) {
				logger.removeHandler(logHandler);
				logHandler.close();
			}
		}
	}

	/**
	 * Only verifies the connection is open and sends nothing to the server.
	 */
	@Override
	public void commit() throws SQLException {
		checkClosed();
	}

	@Override
	public Array createArrayOf(final String typeName, final Object[] elements) throws SQLException { // Array types not supported
		checkClosed();
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Blob createBlob() throws SQLException { // Blob types not supported
		checkClosed();
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Clob createClob() throws SQLException { // Clob types not supported
		checkClosed();
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public NClob createNClob() throws SQLException { // NClob types not supported
		checkClosed();
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException { // XML types not supported
		checkClosed();
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Statement createStatement() throws SQLException {
		return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	@Override
	public Statement createStatement(final int resultSetType, final int resultSetConcurrency) throws SQLException {
		return createStatement(resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	/**
	 * Each argument must be exactly forward-only, read-only and close-at-commit. Anything else
	 * throws before a statement is created, and a created statement is registered so close() can
	 * reach it.
	 */
	@Override
	public Statement createStatement(final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability)
			throws SQLException {
		checkClosed();
		if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
			throw new SQLFeatureNotSupportedException("Only forward-only result set supported.");
		}

		if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
			throw new SQLFeatureNotSupportedException("Only read-only result set supported.");
		}

		if (resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
			throw new SQLFeatureNotSupportedException("Open cursors are not supported.");
		}

		final ABLStatement ret = new ABLStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
		addStatement(ret);
		return ret;
	}

	@Override
	public Struct createStruct(final String typeName, final Object[] attributes) throws SQLException { // Object types not supported
		checkClosed();
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		checkClosed();
		return autoCommit;
	}

	@Override
	public String getCatalog() throws SQLException {
		checkClosed();
		return catalog;
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return connInfo;
	}

	@Override
	public String getClientInfo(final String key) throws SQLException {
		return connInfo.getProperty(key);
	}

	@Override
	public int getHoldability() throws SQLException { // Only close cursor at commit is supported
		checkClosed();
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	/**
	 * Value specifying the maximum number of digits of precision to associate with
	 * numeric literals.
	 */
	public int getMaxPrecision() {
		// Fixed at 10 by the final field.
		return maxPrecision;
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		checkClosed();
		// Matches setTransactionIsolation, which accepts only TRANSACTION_NONE.
		return TRANSACTION_NONE;
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException { // Map types not supported
		checkClosed();
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		checkClosed();
		return warnings;
	}

	@Override
	public boolean isClosed() throws SQLException {
		return isClosed;
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		checkClosed();
		return isReadOnly;
	}

	@Override
	public boolean isValid(final int timeOut) throws SQLException {
		checkClosed();
		try {
			final ResultSet rs = getMetaData().getCatalogs();
			rs.close();
			return true;
		} catch (final SQLException ex) {
			// connection failed
			return false;
		}
	}

	@Override
	public String nativeSQL(final String sql) throws SQLException {
		checkClosed();
		// Returns the SQL text produced by the call package's statement parser for this
		// connection.
		return ro.peltador.jdbc.call.Statement.parseStatement(this, sql).getSql();
	}

	@Override
	public CallableStatement prepareCall(final String sql) throws SQLException {
		return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	@Override
	public CallableStatement prepareCall(final String sql, final int type, final int concurrency) throws SQLException {
		return prepareCall(sql, type, concurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	/**
	 * Unlike createStatement, no type, concurrency or holdability checks happen here before
	 * construction.
	 */
	@Override
	public CallableStatement prepareCall(final String sql, final int type, final int concurrency, final int holdability)
			throws SQLException {
		checkClosed();
		final ABLCallableStatement statement = new ABLCallableStatement(this, sql, type, concurrency, holdability);
		addStatement(statement);
		return statement;
	}

	@Override
	public PreparedStatement prepareStatement(final String sql) throws SQLException {
		return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * The key-generation flag, and the column indexes and names in the next two overloads, are
	 * ignored in favour of a plain prepared statement.
	 */
	@Override
	public PreparedStatement prepareStatement(final String sql, final int autoGeneratedKeys) throws SQLException {
		return prepareStatement(sql);
	}

	@Override
	public PreparedStatement prepareStatement(final String sql, final int[] columnIndexes) throws SQLException {
		return prepareStatement(sql);
	}

	@Override
	public PreparedStatement prepareStatement(final String sql, final String[] columnNames) throws SQLException {
		return prepareStatement(sql);
	}

	@Override
	public PreparedStatement prepareStatement(final String sql, final int type, final int concurrency) throws SQLException {
		checkClosed();
		// Holdability is always close-at-commit for prepared statements built here.
		final ABLPreparedStatement statement = new ABLPreparedStatement(this, sql, type, concurrency,
				ResultSet.CLOSE_CURSORS_AT_COMMIT);
		addStatement(statement);
		return statement;
	}

	@Override
	public PreparedStatement prepareStatement(final String sql, final int type, final int concurrency, final int holdability)
			throws SQLException {
		checkClosed();
		// setHoldability acts only as a check here: it throws unless the value is
		// CLOSE_CURSORS_AT_COMMIT and stores nothing.
		setHoldability(holdability);
		return prepareStatement(sql, type, concurrency);
	}

	@Override
	public void releaseSavepoint(final Savepoint savepoint) throws SQLException { // Savepoints not supported
		checkClosed();
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void rollback() throws SQLException { // No commit abilities
		checkClosed();
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void rollback(final Savepoint savepoint) throws SQLException {
		checkClosed();
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setAutoCommit(final boolean autoCommit) throws SQLException {
		checkClosed();
		this.autoCommit = autoCommit;
	}

	@Override
	public void setCatalog(final String catalog) throws SQLException {
		checkClosed();
		// A null or empty name is silently ignored, and the current name returns early without
		// querying the server.
		if (catalog == null || catalog.length() < 1) {
			return;
		}
		if (this.catalog != null && this.catalog.equals(catalog)) {
			return;
		}
		logger.finer("Set connection catalog: " + catalog);
		ResultSet rs = null;
		try {
			// Test the catalog name
			rs = getMetaData().getCatalogs();
			while (rs.next()) {
				// The match ignores case but the name is stored as passed in, so "Sports" matched
				// against a row "sports" stores "Sports".
				if (rs.getString(1).equalsIgnoreCase(catalog)) {
					this.catalog = catalog;
					logger.finer("Connection catalog updated to: " + catalog);
					return;
				}
			}
		} catch (final Exception ex) {
			// Any failure while reading catalogs is wrapped, but the invalid-name exception below
			// is thrown outside the try and is not wrapped.
			throw new SQLException("Error while setting default catalog.", ex);
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		// Reached only when no catalog row matched the requested name.
		throw new SQLException("Invalid catalog name: " + catalog);
	}

	@Override
	public void setClientInfo(final Properties properties) throws SQLClientInfoException {
		// Client info cannot be changed afterwards, and getClientInfo returns the properties given
		// at construction.
		throw new SQLClientInfoException();
	}

	@Override
	public void setClientInfo(final String name, final String value) throws SQLClientInfoException {
		throw new SQLClientInfoException();
	}

	@Override
	public void setHoldability(final int holdability) throws SQLException {
		checkClosed();
		if (holdability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
			throw new SQLException(DriverMessages.get("error.generic.badparam", Integer.toString(holdability), "holdability"));
		}
	}

	@Override
	public void setReadOnly(final boolean readOnly) throws SQLException {
		checkClosed();
		isReadOnly = readOnly;
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		checkClosed();
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public Savepoint setSavepoint(final String name) throws SQLException {
		checkClosed();
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setTransactionIsolation(final int level) throws SQLException {
		checkClosed();
		if (level != TRANSACTION_NONE) {
			throw new SQLFeatureNotSupportedException();
		}
	}

	@Override
	public void setTypeMap(final Map<String, Class<?>> map) throws SQLException { // Map types not supported
		checkClosed();
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Check if the connection is still open.
	 * 
	 * @throws SQLException
	 *             if the connection is closed
	 */
	protected void checkClosed() throws SQLException {
		if (isClosed) {
			throw new SQLException(DriverMessages.get("error.connection.closed"));
		}
	}

	/**
	 * Add the statement to the self-maintained statement list.
	 * 
	 * @param statement
	 *            statement to be added
	 */
	void addStatement(final ABLStatement statement) {
		// A slot nulled by removeStatement, or one whose statement was garbage collected, is
		// reused before the list grows.
		synchronized (statements) {
			for (int i = 0; i < statements.size(); i++) {
				final WeakReference<ABLStatement> wr = statements.get(i);
				if (wr == null || wr.get() == null) {
					statements.set(i, new WeakReference<>(statement));
					return;
				}
			}
			statements.add(new WeakReference<>(statement));
		}
	}

	/**
	 * Remove the statement from being maintained in the self-managed statement
	 * list.
	 * 
	 * @param statement
	 *            the instance to be removed
	 * @throws SQLException
	 */
	synchronized void removeStatement(final ABLStatement statement) throws SQLException {
		// Both the matching slot and any slot whose statement was collected are set to null. The
		// list never shrinks here, and only close() clears it.
		synchronized (statements) {
			for (int i = 0; i < statements.size(); i++) {
				final WeakReference<ABLStatement> wr = statements.get(i);
				if (wr != null) {
					final Statement stmt = wr.get();
					if (stmt == null || stmt == statement) {
						statements.set(i, null);
					}
				}
			}
		}
	}

	/**
	 * Get the proxy class name.
	 * 
	 * @return proxy class name
	 */
	public abstract String getProxyClass();

	/**
	 * Make a connection to the server
	 * 
	 * @param url
	 *            the connection url
	 * @param info
	 *            the client info
	 * @throws SQLException
	 */
	protected abstract void makeSrvConnection(String url, Properties info) throws SQLException;

	/**
	 * Get the progress version the client is connected to.
	 * 
	 * @return pro version
	 */
	public String getProVersion() {
		// Holds whatever value a subclass passed to setProVersion, and stays null until then.
		return proVersion;
	}

	protected void setProVersion(final String version) {
		proVersion = version;
	}

	/**
	 * Get the URL info for connection.
	 * 
	 * @return URL string
	 */
	protected String getUrl() {
		return url;
	}

	/**
	 * Get the user name info
	 * 
	 * @return user name string
	 */
	protected String getUserName() {
		return userName;
	}

	/**
	 * Object for defining the local session.
	 * 
	 * @return object as a byte array
	 */
	public byte[] getSessObject() {
		return sessObject;
	}

	protected void setWarnings(final SQLWarning warnings) {
		this.warnings = warnings;
	}

	@Override
	public void abort(final Executor exec) throws SQLException {
		checkClosed();
		// close() runs later on the executor, and a failure there is only logged. Aborting an
		// already closed connection throws from checkClosed first.
		exec.execute(new Runnable() {

			@Override
			public void run() {
				try {
					close();
				} catch (final Exception ex) {
					logger.warning("Unable to abort connection.");
				}
			}
		});
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		// Returns the timeOut field, which this class never assigns.
		return timeOut;
	}

	@Override
	public String getSchema() throws SQLException {
		// Schemas are not tracked: this returns null and setSchema does nothing.
		return null;
	}

	@Override
	public void setNetworkTimeout(final Executor exec, final int timeOut) throws SQLException {
	}

	@Override
	public void setSchema(final String schema) throws SQLException {
	}

	/**
	 * This is the logger shared by every connection with the same base URL.
	 */
	public Logger getLogger() {
		return logger;
	}
	
	protected AbstractDriver getDriver() {
		return driver;
	}
	
}
