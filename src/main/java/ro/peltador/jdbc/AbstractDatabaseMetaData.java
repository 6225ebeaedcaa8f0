/*
 * Answers JDBC metadata questions for one connection of the driver. Most answers are fixed
 * constants: forward-only, read-only result sets, no transactions and no reported size limits. The
 * URL, user, read-only flag and server version are read from the connection at each call, and
 * versionPart splits the version string into the database major and minor numbers. Of the schema
 * queries, only getCatalogs is answered here; it runs CATALOG_QUERY on a new statement set to
 * close with its result, and the rest throw through unsupported. A concrete subclass must supply
 * the DatabaseMetaData methods not written here, including the driver major and minor versions
 * that getDriverVersion joins.
 */
package ro.peltador.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;

import ro.peltador.jdbc.resources.DriverMessages;

/**
 * Base database metadata for the driver. It answers for a forward-only, read-only driver without
 * transactions; the catalogs are read from the server's _Db table, and the other schema queries,
 * which the server does not offer, throw SQLFeatureNotSupportedException. Subclasses give the
 * product and driver names and versions.
 */
public abstract class AbstractDatabaseMetaData implements DatabaseMetaData {

	/**
	 * The query listing the server's catalogs.
	 */
	protected static final String CATALOG_QUERY = "SELECT _Db-Name AS TABLE_CAT FROM _Db";

	/**
	 * The connection this metadata describes.
	 */
	protected final AbstractConnection connection;

	/**
	 * The connection is kept as given and read again on every delegating call. Answers such as
	 * isReadOnly or getUserName therefore follow the connection's state at call time, not at
	 * construction.
	 */
	public AbstractDatabaseMetaData(AbstractConnection connection) {
		this.connection = connection;
	}

	/**
	 * Builds the exception with the localized "error.generic.nosupport" message naming the method,
	 * but does not throw it. Callers write throw unsupported(...) so the compiler sees that the
	 * method ends there.
	 */
	private static SQLFeatureNotSupportedException unsupported(String what) {
		return new SQLFeatureNotSupportedException(DriverMessages.get("error.generic.nosupport", what));
	}

	/**
	 * The number at the given position in the server version, e.g. 11 and 7 in "11.7.4".
	 */
	private int versionPart(int part) {
		// Leading non-digits are stripped and the rest is split on each run of non-digits.
		// "v11.7.4" becomes "11.7.4" and then ["11", "7", "4"], so part 0 gives 11 and part 1
		// gives 7. String.valueOf turns a null version into the text "null", which is stripped to
		// an empty string and then fails to parse.
		String[] parts = String.valueOf(connection.getProVersion()).replaceAll("^\\D+", "").split("\\D+");
		// Both failures land in the catch below. An index past the last part, such as part 1 of
		// "12", throws ArrayIndexOutOfBoundsException. An empty or overlong digit run throws
		// NumberFormatException. Either case yields 0, which callers then report as the version
		// number.
		try {
			return Integer.parseInt(parts[part]);
		} catch (RuntimeException ex) {
			return 0;
		}
	}

	/**
	 * Reports no wrapped interface for any class passed in, so callers that test before unwrapping
	 * never reach unwrap.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Returns null whatever type is asked for, so a caller must check the result before using
		// it.
		return null;
	}

	@Override
	public Connection getConnection() throws SQLException {
		// The stored AbstractConnection is returned as the Connection it implements; no new object
		// is made.
		return connection;
	}

	@Override
	public String getURL() throws SQLException {
		return connection.getUrl();
	}

	@Override
	public String getUserName() throws SQLException {
		return connection.getUserName();
	}

	@Override
	public String getDatabaseProductVersion() throws SQLException {
		// The same raw string that versionPart parses for getDatabaseMajorVersion and
		// getDatabaseMinorVersion.
		return connection.getProVersion();
	}

	@Override
	public String getDriverVersion() throws SQLException {
		// Joins the subclass's major and minor numbers with a dot: major 2 and minor 5 give "2.5".
		// No third part is added.
		return getDriverMajorVersion() + "." + getDriverMinorVersion();
	}

	/**
	 * The server's catalogs (column TABLE_CAT), read from the _Db table. The statement closes
	 * when the result set is closed.
	 */
	@Override
	public ResultSet getCatalogs() throws SQLException {
		// A new statement on each call, so every catalog listing has its own statement and result
		// set.
		final Statement stmt = connection.createStatement();
		try {
			// Set before the query runs, so that closing the returned result set also closes this
			// statement. AbstractResultSet.close reports to its statement through closeResult.
			// Without this the statement would stay open after the caller closes the result set.
			stmt.closeOnCompletion();
			return stmt.executeQuery(CATALOG_QUERY);
		} catch (SQLException ex) {
			stmt.close();
			throw ex;
		}
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		// Read from the connection on each call, unlike the fixed capability answers below.
		return connection.isReadOnly();
	}

	/**
	 * Parsed from getProVersion on each call: for "11.7.4" the major version is 11 and the minor
	 * is 7. A version with no second number gives minor 0.
	 */
	@Override public int getDatabaseMajorVersion() throws SQLException { return versionPart(0); }
	@Override public int getDatabaseMinorVersion() throws SQLException { return versionPart(1); }
	/**
	 * The JDBC level is fixed at 4.2 whatever the server version.
	 */
	@Override public int getJDBCMajorVersion() throws SQLException { return 4; }
	@Override public int getJDBCMinorVersion() throws SQLException { return 2; }

	// what the driver and server support

	@Override public boolean allProceduresAreCallable() throws SQLException { return false; }
	/**
	 * Every table is reported as selectable, so tools need not filter tables by privilege.
	 */
	@Override public boolean allTablesAreSelectable() throws SQLException { return true; }
	@Override public boolean nullsAreSortedHigh() throws SQLException { return false; }
	@Override public boolean nullsAreSortedLow() throws SQLException { return false; }
	@Override public boolean nullsAreSortedAtStart() throws SQLException { return false; }
	@Override public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
	@Override public boolean usesLocalFiles() throws SQLException { return false; }
	@Override public boolean usesLocalFilePerTable() throws SQLException { return false; }
	/**
	 * Mixed-case names are not treated as distinct but are stored as written
	 * (storesMixedCaseIdentifiers is true). In JDBC terms this means names are compared without
	 * regard to case; the quoted forms below answer the same way.
	 */
	@Override public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
	@Override public boolean storesUpperCaseIdentifiers() throws SQLException { return false; }
	@Override public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
	@Override public boolean storesMixedCaseIdentifiers() throws SQLException { return true; }
	@Override public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return false; }
	@Override public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
	@Override public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
	@Override public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return true; }
	/**
	 * Tools wrap delimited identifiers in double quotes when they build SQL.
	 */
	@Override public String getIdentifierQuoteString() throws SQLException { return "\""; }
	/**
	 * The keyword and function lists are all empty, so tools get no names from them.
	 */
	@Override public String getSQLKeywords() throws SQLException { return ""; }
	@Override public String getNumericFunctions() throws SQLException { return ""; }
	@Override public String getStringFunctions() throws SQLException { return ""; }
	@Override public String getSystemFunctions() throws SQLException { return ""; }
	@Override public String getTimeDateFunctions() throws SQLException { return ""; }
	@Override public String getSearchStringEscape() throws SQLException { return ""; }
	/**
	 * The hyphen is accepted inside names, as in the _Db-Name column of CATALOG_QUERY.
	 */
	@Override public String getExtraNameCharacters() throws SQLException { return "-"; }
	@Override public boolean supportsAlterTableWithAddColumn() throws SQLException { return false; }
	@Override public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
	@Override public boolean supportsColumnAliasing() throws SQLException { return true; }
	/**
	 * Any expression combining NULL with a non-null value is reported to yield NULL.
	 */
	@Override public boolean nullPlusNonNullIsNull() throws SQLException { return true; }
	@Override public boolean supportsConvert() throws SQLException { return false; }
	/**
	 * Reports false for every pair of java.sql.Types codes, matching the no-argument form above.
	 */
	@Override public boolean supportsConvert(int fromType, int toType) throws SQLException { return false; }
	@Override public boolean supportsTableCorrelationNames() throws SQLException { return true; }
	@Override public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
	@Override public boolean supportsExpressionsInOrderBy() throws SQLException { return false; }
	@Override public boolean supportsOrderByUnrelated() throws SQLException { return true; }
	@Override public boolean supportsGroupBy() throws SQLException { return true; }
	@Override public boolean supportsGroupByUnrelated() throws SQLException { return false; }
	@Override public boolean supportsGroupByBeyondSelect() throws SQLException { return false; }
	@Override public boolean supportsLikeEscapeClause() throws SQLException { return false; }
	/**
	 * Several result sets from one execution are reported as supported, together with several open
	 * at once (supportsMultipleOpenResults below).
	 */
	@Override public boolean supportsMultipleResultSets() throws SQLException { return true; }
	@Override public boolean supportsMultipleTransactions() throws SQLException { return false; }
	@Override public boolean supportsNonNullableColumns() throws SQLException { return false; }
	@Override public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
	@Override public boolean supportsCoreSQLGrammar() throws SQLException { return false; }
	@Override public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
	@Override public boolean supportsANSI92EntryLevelSQL() throws SQLException { return false; }
	@Override public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
	@Override public boolean supportsANSI92FullSQL() throws SQLException { return false; }
	@Override public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
	/**
	 * Outer joins are reported in the limited form only; full outer joins are reported as not
	 * supported.
	 */
	@Override public boolean supportsOuterJoins() throws SQLException { return true; }
	@Override public boolean supportsFullOuterJoins() throws SQLException { return false; }
	@Override public boolean supportsLimitedOuterJoins() throws SQLException { return true; }
	@Override public String getSchemaTerm() throws SQLException { return "schema"; }
	@Override public String getProcedureTerm() throws SQLException { return "procedure"; }
	/**
	 * The catalog is called a database and is written before the table with a dot, e.g. db1.Item.
	 * Schemas are reported as unused in every statement kind below.
	 */
	@Override public String getCatalogTerm() throws SQLException { return "database"; }
	@Override public boolean isCatalogAtStart() throws SQLException { return true; }
	@Override public String getCatalogSeparator() throws SQLException { return "."; }
	@Override public boolean supportsSchemasInDataManipulation() throws SQLException { return false; }
	@Override public boolean supportsSchemasInProcedureCalls() throws SQLException { return false; }
	@Override public boolean supportsSchemasInTableDefinitions() throws SQLException { return false; }
	@Override public boolean supportsSchemasInIndexDefinitions() throws SQLException { return false; }
	@Override public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
	/**
	 * Catalog names are accepted in data manipulation and procedure calls, but not in table, index
	 * or privilege definitions.
	 */
	@Override public boolean supportsCatalogsInDataManipulation() throws SQLException { return true; }
	@Override public boolean supportsCatalogsInProcedureCalls() throws SQLException { return true; }
	@Override public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
	@Override public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
	@Override public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
	@Override public boolean supportsPositionedDelete() throws SQLException { return false; }
	@Override public boolean supportsPositionedUpdate() throws SQLException { return false; }
	@Override public boolean supportsSelectForUpdate() throws SQLException { return false; }
	/**
	 * Stored procedures are reported as supported while allProceduresAreCallable is false. A
	 * procedure may therefore exist without the current user being able to call it.
	 */
	@Override public boolean supportsStoredProcedures() throws SQLException { return true; }
	@Override public boolean supportsSubqueriesInComparisons() throws SQLException { return false; }
	/**
	 * Subqueries are reported only inside EXISTS; comparisons, IN, quantified and correlated forms
	 * all report false.
	 */
	@Override public boolean supportsSubqueriesInExists() throws SQLException { return true; }
	@Override public boolean supportsSubqueriesInIns() throws SQLException { return false; }
	@Override public boolean supportsSubqueriesInQuantifieds() throws SQLException { return false; }
	@Override public boolean supportsCorrelatedSubqueries() throws SQLException { return false; }
	/**
	 * Neither UNION nor UNION ALL is reported as supported.
	 */
	@Override public boolean supportsUnion() throws SQLException { return false; }
	@Override public boolean supportsUnionAll() throws SQLException { return false; }
	@Override public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return false; }
	@Override public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
	/**
	 * Statements stay open across commit and rollback, while their open cursors do not (the two
	 * lines above).
	 */
	@Override public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return true; }
	@Override public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return true; }
	/**
	 * Batch updates are reported as supported even though transactions and savepoints are not.
	 */
	@Override public boolean supportsBatchUpdates() throws SQLException { return true; }
	@Override public boolean supportsSavepoints() throws SQLException { return false; }
	@Override public boolean supportsNamedParameters() throws SQLException { return false; }
	@Override public boolean supportsMultipleOpenResults() throws SQLException { return true; }
	@Override public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
	@Override public boolean supportsStatementPooling() throws SQLException { return false; }
	@Override public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
	@Override public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
	@Override public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
	@Override public boolean locatorsUpdateCopy() throws SQLException { return false; }
	/**
	 * SQLSTATE codes are declared in the SQL standard form rather than the X/Open form.
	 */
	@Override public int getSQLStateType() throws SQLException { return sqlStateSQL; }
	@Override public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }

	// forward-only, read-only result sets; no transactions

	@Override public boolean supportsResultSetType(int type) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY; }
	/**
	 * True only for the single pair forward-only with read-only; any other type or concurrency
	 * gives false.
	 */
	@Override public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY; }
	/**
	 * Only CLOSE_CURSORS_AT_COMMIT, the value that getResultSetHoldability and
	 * AbstractResultSet.getHoldability return.
	 */
	@Override public boolean supportsResultSetHoldability(int holdability) throws SQLException { return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT; }
	@Override public int getResultSetHoldability() throws SQLException { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
	/**
	 * Every visibility and detection answer is false for every result set type, since no row can
	 * be changed through a result set.
	 */
	@Override public boolean ownUpdatesAreVisible(int type) throws SQLException { return false; }
	@Override public boolean ownDeletesAreVisible(int type) throws SQLException { return false; }
	@Override public boolean ownInsertsAreVisible(int type) throws SQLException { return false; }
	@Override public boolean othersUpdatesAreVisible(int type) throws SQLException { return false; }
	@Override public boolean othersDeletesAreVisible(int type) throws SQLException { return false; }
	@Override public boolean othersInsertsAreVisible(int type) throws SQLException { return false; }
	@Override public boolean updatesAreDetected(int type) throws SQLException { return false; }
	@Override public boolean deletesAreDetected(int type) throws SQLException { return false; }
	@Override public boolean insertsAreDetected(int type) throws SQLException { return false; }
	/**
	 * TRANSACTION_NONE is both the default level and the only level that
	 * supportsTransactionIsolationLevel accepts.
	 */
	@Override public int getDefaultTransactionIsolation() throws SQLException { return Connection.TRANSACTION_NONE; }
	@Override public boolean supportsTransactions() throws SQLException { return false; }
	@Override public boolean supportsTransactionIsolationLevel(int level) throws SQLException { return level == Connection.TRANSACTION_NONE; }
	@Override public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
	@Override public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
	@Override public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
	@Override public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }

	// limits: 0 = none or unknown

	@Override public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
	@Override public int getMaxCharLiteralLength() throws SQLException { return 0; }
	@Override public int getMaxColumnNameLength() throws SQLException { return 0; }
	@Override public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
	@Override public int getMaxColumnsInIndex() throws SQLException { return 0; }
	@Override public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
	@Override public int getMaxColumnsInSelect() throws SQLException { return 0; }
	@Override public int getMaxColumnsInTable() throws SQLException { return 0; }
	@Override public int getMaxConnections() throws SQLException { return 0; }
	@Override public int getMaxCursorNameLength() throws SQLException { return 0; }
	@Override public int getMaxIndexLength() throws SQLException { return 0; }
	@Override public int getMaxSchemaNameLength() throws SQLException { return 0; }
	@Override public int getMaxProcedureNameLength() throws SQLException { return 0; }
	@Override public int getMaxCatalogNameLength() throws SQLException { return 0; }
	@Override public int getMaxRowSize() throws SQLException { return 0; }
	@Override public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
	@Override public int getMaxStatementLength() throws SQLException { return 0; }
	@Override public int getMaxStatements() throws SQLException { return 0; }
	@Override public int getMaxTableNameLength() throws SQLException { return 0; }
	@Override public int getMaxTablesInSelect() throws SQLException { return 0; }
	@Override public int getMaxUserNameLength() throws SQLException { return 0; }

	// schema queries the server does not offer

	@Override public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException { throw unsupported("getProcedures"); }
	@Override public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException { throw unsupported("getProcedureColumns"); }
	/**
	 * getTables and getColumns throw as well, so browsing metadata below the catalog list ends
	 * here.
	 */
	@Override public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException { throw unsupported("getTables"); }
	/**
	 * Both getSchemas overloads put the same name in the message, so the message does not show
	 * which overload was called.
	 */
	@Override public ResultSet getSchemas() throws SQLException { throw unsupported("getSchemas"); }
	@Override public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException { throw unsupported("getSchemas"); }
	@Override public ResultSet getTableTypes() throws SQLException { throw unsupported("getTableTypes"); }
	@Override public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw unsupported("getColumns"); }
	@Override public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { throw unsupported("getColumnPrivileges"); }
	@Override public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw unsupported("getTablePrivileges"); }
	@Override public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { throw unsupported("getBestRowIdentifier"); }
	@Override public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { throw unsupported("getVersionColumns"); }
	@Override public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException { throw unsupported("getPrimaryKeys"); }
	@Override public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException { throw unsupported("getImportedKeys"); }
	@Override public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { throw unsupported("getExportedKeys"); }
	@Override public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { throw unsupported("getCrossReference"); }
	/**
	 * Throws rather than returning an empty list of types.
	 */
	@Override public ResultSet getTypeInfo() throws SQLException { throw unsupported("getTypeInfo"); }
	@Override public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException { throw unsupported("getIndexInfo"); }
	@Override public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { throw unsupported("getUDTs"); }
	@Override public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw unsupported("getSuperTypes"); }
	@Override public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw unsupported("getSuperTables"); }
	@Override public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw unsupported("getAttributes"); }
	@Override public ResultSet getClientInfoProperties() throws SQLException { throw unsupported("getClientInfoProperties"); }
	@Override public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { throw unsupported("getFunctions"); }
	@Override public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { throw unsupported("getFunctionColumns"); }
	@Override public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw unsupported("getPseudoColumns"); }
}
