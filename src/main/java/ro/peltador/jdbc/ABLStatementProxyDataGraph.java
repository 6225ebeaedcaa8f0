/*
 * Carries JDBC statements to ABL procedures on an OpenEdge AppServer and turns their replies into
 * result sets, warnings and update counts. Each execute method first calls close(true), packs the
 * statement into a ProDataGraph built on lazily cached static metadata, and runs an api procedure
 * through the connection's OpenAppObject. It then reads the warning table and keeps any returned
 * data graph in dataGraph. If more pages remain, the procedure's persistent handle is parked on
 * the statement as its cursor handle for getMoreData. getResultSet and getMoreResults step through
 * the graph's tables using currentResult and openResults, and setStatement must run first because
 * it supplies the statement and logger.
 */
package ro.peltador.jdbc;

import com.progress.open4gl.ConnectException;
import com.progress.open4gl.Open4GLException;
import com.progress.open4gl.ProDataException;
import com.progress.open4gl.ProDataGraph;
import com.progress.open4gl.ProDataGraphMetaData;
import com.progress.open4gl.ProDataObject;
import com.progress.open4gl.ProDataObjectMetaData;
import com.progress.open4gl.javaproxy.OpenAppObject;
import com.progress.open4gl.javaproxy.OpenProcObject;
import com.progress.open4gl.javaproxy.ParamArray;

import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import ro.peltador.jdbc.call.Buffer;
import ro.peltador.jdbc.call.CallStatement;
import ro.peltador.jdbc.call.Criteria;
import ro.peltador.jdbc.call.Field;
import ro.peltador.jdbc.call.IBatchStatement;
import ro.peltador.jdbc.call.LogicalCriteria;
import ro.peltador.jdbc.call.Parameter;
import ro.peltador.jdbc.call.SelectStatement;
import ro.peltador.jdbc.call.SortOrder;
import ro.peltador.jdbc.call.ddl.CreateTableStatement;
import ro.peltador.jdbc.resources.ABLMessages;
import ro.peltador.jdbc.util.DataType;

/**
 * A statement proxy using the OpenEdge DataGraph transport.
 *
 */
public class ABLStatementProxyDataGraph implements ABLStatementProxy {
    /**
     * Owner of this proxy, set by setStatement; it supplies the session object, fetch size and
     * direction, the warning list, and the cursor handle that outlives a single execute call.
     */
    private ABLStatement statement;

    // Support
    private ProDataGraph        dataGraph;      // Serialized JDBC data as returned from the api procedure
    private ResultSet           resultSet;      // currently open result set, if exists
    /**
     * Holds the results handed out by getResultSet, so close and getMoreResults can close them;
     * the result set returned by executeQuery is not added here.
     */
    private List<ResultSet>     openResults;    // list of open results
    /**
     * Index of the last data graph table turned into a result set; -1 means none yet, so the next
     * getResultSet reads table 0.
     */
    private int                 currentResult = -1; // current result index

    /**
     * Taken from the connection in setStatement and null until then, so every method that logs
     * needs setStatement first.
     */
    private Logger logger;
    /**
     * True only after the public close(); the close(true) done by the execute methods leaves it
     * false. While it is true, closeResult returns true without touching openResults.
     */
    private boolean closed      = false;

    // Metadata
    private static ProDataGraphMetaData dgProcedureMeta = null;
    /**
     * Metadata caches shared by every instance. The synchronized getters below build each one on
     * first use; a failed build leaves it null, so the next call tries again.
     */
    private static ProDataGraphMetaData dgBatchMeta     = null;
    private static ProDataGraphMetaData dgQueryMeta     = null;
    private static ProDataGraphMetaData dgWarningMeta   = null;
    private static ProDataGraphMetaData dgUpdateMeta    = null;


    /**
     * Executes a query. Creates a <tt>ResultSet</tt> from the returned table.
     * 
     */
    @Override
    public ResultSet executeQuery(SelectStatement stm) throws SQLException {
        // release open result sets and former data
    	close(true);
        
        // Checked after close(true), so a null statement still releases the previous run's results
        // and cursor before failing.
        if (stm == null)
            throw new SQLException(ABLMessages.get("error.sql.badstatement", stm), "HY000");

        // Declared outside the try so each catch can release a persistent procedure that may
        // already exist; closeProcedure ignores null.
        OpenProcObject spHandle  = null;
        
        logger.finer("Query statement: " + stm.getSql());

        try {

           // Each buffer becomes one bufferSet row. Its field and filter rows point back to it
           // through the 1-based bpos, so the first buffer's fields carry f_buffer 1.
           List<Buffer> bufList = stm.getBuffers();
            if (bufList == null || bufList.size() == 0)
                // no buffer specified, should have been caught at jdbc prepare
                throw new SQLException();
            
            // The dataset sent to executeQuery.p uses the four table layouts from
            // getExecuteQueryMeta: bufferSet, fieldSet, criteriaSet and sortSet.
            ProDataGraphMetaData queryMetaData = getExecuteQueryMeta();
            ProDataGraph queryData = new ProDataGraph(queryMetaData);
            int bpos = 0;
            for (Buffer buffer : bufList) {
                ProDataObject brow = queryData.createProDataObject("bufferSet");
                brow.setInt("b_position",   ++bpos);
                brow.setString("b_name",    buffer.getName());
                brow.setString("b_alias",   buffer.getAlias());
                brow.setInt("b_select",     buffer.getSelectType());
                brow.setInt("b_join",       buffer.getJoinType());
                brow.setString("b_join_of", buffer.getJoinOfBuffer());
                brow.setString("b_where",   buffer.getWhereClause());
                brow.setString("b_index",   buffer.getUseIndex());
                brow.setBoolean("b_except", buffer.isExceptFields());
                brow.setBoolean("b_all_fields", buffer.isAllFields());
                queryData.addProDataObject(brow);

                
                // f_position is taken from the Field itself rather than a counter, and f_type and
                // f_val are left unset here; executeBatch is the one that fills those two.
                Collection<Field> fldList = buffer.getFields();

                // add fields from buffer
                if (fldList != null) {
                    for (Field field : fldList) {
                        ProDataObject row = queryData.createProDataObject("fieldSet");
                        row.setInt("f_buffer",      bpos);
                        row.setInt("f_position",    field.getPosition());
                        row.setString("f_name",     field.getName());
                        row.setString("f_alias",    field.getAlias());
                        row.setString("f_agg",      field.getAggFunction());
                        row.setString("f_func",     field.getDbFunction());
                        row.setInt("f_ext",         field.getExtent());
                        queryData.addProDataObject(row);
                    }
                }

                // Criteria positions restart at 0 for every buffer; rows from different buffers
                // are told apart by c_buffer, which equals bpos.
                Criteria crit = buffer.getFilter();
                if (crit != null)
                    serializeCriteria(queryData, "criteriaSet", crit, bpos, 0);
            }

            // add sort records
            List<SortOrder> sortList = stm.getOrderBy();
            // Sort rows are numbered from 1 in list order; a null list adds no sortSet rows.
            if (sortList != null) {
                int spos = 0;
                for (SortOrder sort : sortList) {
                    ProDataObject row = queryData.createProDataObject("sortSet");
                    row.setInt("s_position",        ++spos);
                    row.setString("s_field",        sort.getFieldName());
                    row.setBoolean("s_desc",        sort.isDesc());
                    queryData.addProDataObject(row);
                }
            }

            // parameter modes: 1 = input, 2 = output
            ParamArray params = new ParamArray(11);
            // Positions 0 to 10 must match the parameter order of executeQuery.p. Output slots are
            // registered with null values and read back after the call.
            params.addRaw(0, statement.connection.getSessObject(), 1);           // input: progress session object
            params.addCharacter(1, stm.getSql(), 1);                             // input: statement clause
            params.addLogical(2, stm.isDistinct(), 1);                 // input: distinct option (stm)
            params.addLogical(3, stm.isBreakBy(), 1);                           // input: break by option (stm,stmg)
            params.addInteger(4, stm.getLimit(), 1);                             // input: return only (first) n rows (stm)
            params.addInteger(5, stm.getOffset(), 1);                          // input: base offset for return rows (stm)
            params.addInteger(6, statement.getFetchSize(), 1);                   // input: return page size
            params.addDataset(7, queryData, 1, queryMetaData);                   // input: array of query buffers/fields/criteria (mstm/stm/stmg)
            params.addLogical(8, null, 2);                                      // output: boolean - more records available
            params.addTable(9, null, 2, getWarningTableMeta());                 // output: warning set
            params.addTableHandle(10, null, 2, null);                           // output: query result handle
            
            // createPO runs executeQuery.p persistently, so the returned handle stays alive on the
            // AppServer for later fetchPage calls and must be released through closeProcedure.
            spHandle = getApiHandle(statement).createPO("ro/peltador/jdbc/api/executeQuery.p", params);

            // Warnings
            getABLWarnings(statement, new ABLDataObject(null, (ProDataGraph) params.getOutputParameter(9), 0));

            // DataGraph
            dataGraph       = (ProDataGraph)    params.getOutputParameter(10);

            // Has more data?
            if (((Boolean)params.getOutputParameter(8)).booleanValue()) {
                // more pages: save the procedure handle
                statement.setCursorHandle(spHandle);
                logger.finer("Query result has more pages.");
            }
            else
                // release the procedure handle
                closeProcedure(spHandle);

            // The first page must carry at least one table, or the call fails with SQLState HY000.
            if (dataGraph == null || dataGraph.getNumTables() <= 0) {
                logger.warning("Invalid result set.");
                throw new SQLException("Invalid result set.", "HY000");
            }

            // The result set reads table 0 of the returned graph. It is not added to openResults
            // and currentResult stays -1, so a later getResultSet also starts at table 0.
            resultSet = new ABLDataObject(statement, dataGraph, 0);
            resultSet.setFetchDirection(statement.getFetchDirection());
            resultSet.setFetchSize(statement.getFetchSize());

            // add query warnings, from statement
            if (statement.getWarnings() != null)
                ((ABLDataObject)resultSet).addWarning(statement.getWarnings());

            return resultSet;

        }
        catch (SQLException e) {
            // Each failure path releases the procedure. closeProcedure never throws, so the error
            // rethrown below is the original one.
            closeProcedure(spHandle);
            logger.log(Level.WARNING, "SQL error", e);
            throw e;
        }
        catch (ConnectException e) {
            closeProcedure(spHandle);
            logger.log(Level.WARNING, "Connection error", e);
            // Error mapping shared by the execute methods: ConnectException becomes SQLState
            // 08000, Open4GLException becomes 08006, and anything else becomes HY000 with a
            // generic message naming the statement.
            throw new SQLException(e.getMessage(), "08000",0);
        }
        catch (Open4GLException e) {
            closeProcedure(spHandle);
            logger.log(Level.WARNING, "4GL error", e);
            throw new SQLException(e.getMessage(), "08006",0);
        } catch (Throwable e) {
            closeProcedure(spHandle);
            logger.log(Level.WARNING, "Query error", e);
            throw new SQLException(ABLMessages.get("error.generic.unknown", stm), "HY000",0,e);
        }
    }

    /**
     * Executes a call procedure statement.
     * 
     * @param stm statement object
     * @return the number of updated rows
     */
    @Override
    public int executeProcedure(CallStatement stm) throws SQLException {
        // release open result sets and former data
        close(true);
        
        if (stm == null)
            throw new SQLException(ABLMessages.get("error.sql.badstatement", stm), "HY000");

        // The finally block leaves this handle alive only when hasMore is set, after the handle
        // has been given to the statement as its cursor.
        OpenProcObject spHandle = null;
        boolean hasMore = false;
        
        logger.finer("Procedure statement: " + stm.getSql());

        try {

            // Each parameterSet row describes one procedure argument; p_val carries its value as
            // bytes and p_type its SQL type code.
            ProDataGraphMetaData procedureMeta = getExecuteProcedureMeta();
            ProDataGraph procedureData = new ProDataGraph(procedureMeta);

            // A null parameter list sends an empty table, which fits a procedure without
            // arguments.
            List<Parameter> procParams = stm.getParameters();
            if (procParams != null)
                for (Parameter p : procParams) {
                    ProDataObject row = procedureData.createProDataObject("parameterSet");
                    row.setInt("p_position",        p.getPosition());
                    row.setString("p_name",         p.getName());
                    row.setInt("p_direction",       p.getDirection());
                    row.setInt("p_type",            p.getSqlType());
                    row.setBytes("p_val",           p.getBytes());
                    procedureData.addProDataObject(row);
                }

            // parameter modes: 1 = input, 2 = output, 3 = input-output
            ParamArray params = new ParamArray(8);
            // Positions 0 to 7 must match executeProcedure.p. Slot 3 is input-output, so the same
            // table comes back with output values filled in.
            params.addRaw(0, statement.connection.getSessObject(), 1);           // input: progress session object
            params.addCharacter(1, stm.getProcedureName(), 1);                   // input: call statement
            params.addInteger(2, statement.getFetchSize(), 1);                   // input: return page size
            params.addTable(3, procedureData, 3, procedureMeta);           // input: array of procedure/function parameters (value changed)
            params.addLogical(4, null, 2);                                      // output: has more data
            params.addInteger(5, null, 2);                                      // output: update count; <0: != statement
            params.addTable(6, null, 2, getWarningTableMeta());                 // output: warning set
            params.addDatasetHandle(7, null, 2, null);                          // output: result data
            
            // Runs persistently like the query, so the handle can serve as a cursor when more
            // pages remain.
            spHandle = getApiHandle(statement).createPO("ro/peltador/jdbc/api/executeProcedure.p", params);

            // The graph read back from slot 3 replaces the one that was sent; its first table
            // holds the parameterSet rows.
            procedureData = (ProDataGraph)params.getOutputParameter(3);

            // Only OUT and INOUT rows are copied back into the statement. Rows with any other
            // direction keep the values they were sent with.
            for (ProDataObject row : procedureData.getProDataObjects(0)) {
                // parameterModeOut and parameterModeInOut are the JDBC ParameterMetaData mode
                // constants, so p_direction must use that numbering. Each copied value goes back
                // to the statement by position, together with its returned type.
                int direction   = row.getInt("p_direction");
                int parameterIndex = row.getInt("p_position");
                // set output parameters from result
                if (direction == ParameterMetaData.parameterModeOut || direction == ParameterMetaData.parameterModeInOut)
                    stm.setParameter(parameterIndex, row.getInt("p_type"), row.getBytes("p_val"));
            }
            
            // Warnings
            getABLWarnings(statement, new ABLDataObject(null, (ProDataGraph) params.getOutputParameter(6), 0));
            
            // Update count
            int rowUpdates  = params.getOutputParameter(5) != null ? ((Integer)params.getOutputParameter(5)).intValue() : 0;
            
            // DataGraph
            dataGraph       = (ProDataGraph)    params.getOutputParameter(7);

            // A procedure may return no tables. The call still succeeds with only a logged
            // warning, and isResultSet then reports false.
            if (dataGraph != null && dataGraph.getNumTables() != 0) {
                logger.finer("Procedure call retuned " + dataGraph.getNumTables() + " tables, first table rows: "
                        + dataGraph.getProDataObjects(0).size());
            }
            else
                logger.warning("Procedure call returned no result: " + stm.getSql());

            
            // Has more data?
            if (((Boolean)params.getOutputParameter(4)).booleanValue()) {
                // Setting hasMore stops the finally block from releasing the handle that the
                // statement now holds for getMoreData.
                logger.warning("Procedure has more result pages.");
                statement.setCursorHandle(spHandle);
                hasMore = true;
            }

            // rowUpdates is 0 when slot 5 came back unknown; otherwise it is the procedure's
            // count, passed through unchanged with negative values included.
            return rowUpdates;
            
        } catch (SQLException e) {
            logger.log(Level.WARNING, "SQL error", e);
            throw e;
        }
        catch (ConnectException e) {
            logger.log(Level.WARNING, "Connection error", e);
            throw new SQLException(e.getMessage(), "08000", 0, e);
        }
        catch (Open4GLException e) {
            logger.log(Level.WARNING, "4GL error", e);
            throw new SQLException(e.getMessage(), "08006", 0, e);
        } catch (Throwable e) {
            logger.log(Level.WARNING, "Procedure error", e);
            throw new SQLException(ABLMessages.get("error.generic.unknown", stm), "HY000", 0, e);
        } finally {
            // Runs on success and on every failure, so when hasMore is false the catches need not
            // shut down the procedure themselves.
            if (!hasMore) {
                closeProcedure(spHandle);
            }
        }
    }


    /**
     * Batch statement.
     * @param batch list of statements
     * @return a list with the individual number of updated rows
     * @throws SQLException 
     */
    @Override
    public int[] executeBatch(List<IBatchStatement> batch) throws SQLException {
        // release open result sets and former data
        close(true);
        
        if (batch == null)
            throw new SQLException(ABLMessages.get("error.sql.badstatement", batch), "HY000");

        try {

            ProDataGraphMetaData batchMeta = getExecuteBatchMeta();
            ProDataGraph batchData = new ProDataGraph(batchMeta);

            // Counts only the statements actually serialized; it numbers statementSet rows from 1
            // and later sets the size of the result array.
            int rowNum = 0;

            for (IBatchStatement stm : batch) {

                logger.finer("Batch statement: " + (stm == null ? null : stm.getSql()));

                // Null statements and statements without a buffer are skipped and get no slot in
                // the result, so indexes shift. For a batch of three with a null middle entry, the
                // array has length 2 and holds the first and third counts.
                if (stm == null || stm.getBuffer() == null)
                    continue;

                Buffer buffer = stm.getBuffer();


                // Serialize statement
                ProDataObject rowBatch = batchData.createProDataObject("statementSet");

                // s_position links this row to its fieldSet and criteriaSet rows, which reuse
                // rowNum as their buffer id.
                rowBatch.setInt("s_position",       ++rowNum);
                rowBatch.setInt("s_operation",      stm.getType());
                rowBatch.setString("s_buffer",      buffer.getName());
                // CREATE TABLE has no where clause; its IF NOT EXISTS goes there
                rowBatch.setString("s_where",       stm instanceof CreateTableStatement && ((CreateTableStatement) stm).isIfNotExists()
                        ? "IF NOT EXISTS" : buffer.getWhereClause());
                batchData.addProDataObject(rowBatch);

                // Serialize fields
                Collection<Field> fldList = buffer.getFields();
                // add buffer and fields
                if (fldList != null) {

                    // Field positions here come from a 1-based counter in collection order, unlike
                    // executeQuery, which takes them from the Field.
                    int fpos = 0;
                    for (Field field : fldList) {
                        // The value decides both f_type, through DataType.getJdbcType, and the
                        // bytes sent in f_val.
                        Object val  = field.getValue();

                        ProDataObject row = batchData.createProDataObject("fieldSet");
                        row.setInt("f_buffer",      rowNum);
                        row.setInt("f_position",    ++fpos);
                        row.setString("f_name",     field.getName());
                        row.setInt("f_type",        DataType.getJdbcType(val));
                        row.setBytes("f_val",       DataType.getBytes(val));
                        batchData.addProDataObject(row);
                    }
                }

                // Criteria positions restart at 0 for each statement, with rowNum as the buffer
                // id.
                Criteria crit = buffer.getFilter();
                if (crit != null)
                    serializeCriteria(batchData, "criteriaSet", crit, rowNum, 0);
            }

            // parameter modes: 1 = input, 2 = output
            ParamArray params = new ParamArray(4);
            // Positions 0 to 3 must match the parameter order of executeBatch.p.
            params.addRaw(0, statement.connection.getSessObject(), 1);           // input: progress session object
            params.addDataset(1, batchData, 1, batchMeta);                       // input: array of update batch
            params.addTable(2, null, 2, getWarningTableMeta());                 // output: warning set
            params.addTable(3, null, 2, getUpdateTableMeta());                  // output: update count

            // runProc runs the procedure once without keeping a persistent handle, so a batch
            // leaves no cursor behind to release.
            getApiHandle(statement).runProc("ro/peltador/jdbc/api/executeBatch.p", params);

            // Warnings
            getABLWarnings(statement, new ABLDataObject(null, (ProDataGraph) params.getOutputParameter(2), 0));
            
            // Update count
            ProDataGraph updateResult = (ProDataGraph) params.getOutputParameter(3);

            // initialize array
            int[] updatedRows = new int[rowNum];

            // build result from the update count of each executed statement
            for (ProDataObject row : updateResult.getProDataObjects(0))
                updatedRows[row.getInt("s_position") - 1] = row.getInt("s_updcount");

            // Each updateCountSet row writes its s_updcount into slot s_position - 1, and
            // statements with no returned row keep 0. Example: rows (1, 5) and (2, 0) give {5, 0}.
            return updatedRows;

        }
        catch (SQLException e) {
            logger.log(Level.WARNING, "SQL error", e);
            throw e;
        }
        catch (ConnectException e) {
            logger.log(Level.WARNING, "Connect error", e);
            throw new SQLException(e.getMessage(), "08000",0,e);
        }
        catch (Open4GLException e) {
            logger.log(Level.WARNING, "4GL error", e);
            throw new SQLException(e.getMessage(), "08006",0,e);
        } catch (Throwable e) {
            logger.log(Level.WARNING, "Batch error", e);
            throw new SQLException(ABLMessages.get("error.generic.unknown", batch), "HY000",0,e);
        }
    }

    /**
     * True if a ResultSet is open
     * @return boolean
     * @throws SQLException 
     */
    @Override
    public boolean isResultSet() throws SQLException {
        // True whenever the last execute left a data graph with at least one table, whether or not
        // any of it has been read.
        if (dataGraph != null && dataGraph.getNumTables() > 0)
            return true;
        else
            return false;
    }

    /**
     * Closes the current or all open results, as requested, if a next result exists.
     * 
     * @param current Statement.getMoreResults() command.
     * @return true if there is a next result
     * @throws SQLException 
     */
    @Override
    public boolean getMoreResults(int current) throws SQLException {


       // Another result exists only if a table lies beyond currentResult; with 3 tables and
       // currentResult 0, tables 1 and 2 remain. When none is left, nothing is closed in any mode.
       // This method does not advance currentResult; the next getResultSet does.
       if (dataGraph != null && (currentResult + 1) < dataGraph.getNumTables()) {

           switch (current) {
           case Statement.CLOSE_CURRENT_RESULT:
               // close current
               if (resultSet != null && openResults != null) {
                   // Removes and closes every entry equal to the current result set; other open
                   // results stay open.
                   Iterator<ResultSet> iterator = openResults.iterator();
                   while (iterator.hasNext()) {
                	   ResultSet rs = iterator.next();
                	   if (rs.equals(resultSet)) { 
                		   iterator.remove();
                		   resultSet.close();
                	   }
                   }
               }
               return true;
           // Closes every tracked result, then falls through to the default case to return true.
           case Statement.CLOSE_ALL_RESULTS:
               if (openResults != null) {
                   Iterator<ResultSet> iterator = openResults.iterator();
                   while (iterator.hasNext()) {
                	   ResultSet resultSet = iterator.next();
                	   iterator.remove();
                	   resultSet.close();
                   }
               }
           // KEEP_CURRENT_RESULT and any other value close nothing.
           default:
               return true;
           }
       }
       else
           return false;
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        // Each call hands out the next table. currentResult is incremented before the result set
        // is built, so a table whose construction failed is skipped on the next call. Example:
        // with 2 tables, calls return tables 0 and 1, then null.
        if (hasMoreResults()) {
            try {
                resultSet = new ABLDataObject(statement, dataGraph, ++currentResult);
                resultSet.setFetchDirection(statement.getFetchDirection());
                resultSet.setFetchSize(statement.getFetchSize());
                // The list is created on first use, so openResults stays null until a result set
                // is handed out.
                if (openResults == null)
                    openResults = new ArrayList<ResultSet>();
                openResults.add(resultSet);
                return resultSet;
            }
            catch (Exception e) {
                throw new SQLException(ABLMessages.get("error.sql.errresult", currentResult), e);
            }
        }
        return null;
    }

    @Override
    public void close() throws SQLException {
        // Final close: marks the proxy closed and releases results, cursor and data, like the
        // reset done before each execute.
        close(false);
    }

    /**
     * Close all open ResultSets
     * @throws SQLException
     */
    private void close(boolean reset) throws SQLException {
        try {
        	// Set before any result set is closed, so after the public close() any closeResult
        	// call returns at once.
        	closed = !reset;
            // cleanup open result sets
            if (openResults != null) {
                // Each close is attempted and any failure is ignored, so one failing result set
                // cannot stop the rest from closing.
                for (ResultSet rs : openResults) {
                    logger.warning("Closing open result set.");
                    try { rs.close(); } catch (Exception e) {}
                }
                openResults.clear();
            }
            // Back to -1 so the next data graph is read from table 0.
            currentResult       = -1;
            resultSet           = null;
            // release the former execution's cursor, if pages were left unread
            closeProcedure((OpenProcObject) statement.getCursorHandle());
            statement.setCursorHandle(null);

            // cleanup data
            if (dataGraph != null)
                for (int i = 0; i < dataGraph.getNumTables(); i++)
                    dataGraph.getProDataObjects(i).clear();   
            // With the reference dropped, isResultSet and hasMoreResults report false until the
            // next execute.
            dataGraph           = null;
        }
        catch (Exception e) {
            // Any failure during cleanup, including one from the statement's cursor accessors, is
            // wrapped in a single SQLException.
            throw new SQLException(e);
        }
    }


    // Metadata

    private static synchronized ProDataGraphMetaData getExecuteProcedureMeta() {
        // Pattern shared by the metadata getters: pos + 1 gives each field its 1-based number and
        // pos++ its 0-based order. The field count passed to the table constructor must equal the
        // number of fields set, five here.
        int pos = 0;
        // Built once per class and cached; the method is synchronized so concurrent first callers
        // do not both build it.
        if (dgProcedureMeta == null) {
            try {
                ProDataObjectMetaData pttMeta = new ProDataObjectMetaData("parameterSet", 5, false, 1,
                        "1,p_direction,p_position:ipos", "", "");
                pttMeta.setFieldMetaData(pos + 1, "p_position", 0, 4, pos++, 0);
                pttMeta.setFieldMetaData(pos + 1, "p_name", 0, 1, pos++, 0);
                pttMeta.setFieldMetaData(pos + 1, "p_direction", 0, 4, pos++, 0);
                pttMeta.setFieldMetaData(pos + 1, "p_type", 0, 4, pos++, 0);
                pttMeta.setFieldMetaData(pos + 1, "p_val", 0, 18, pos++, 0);
                dgProcedureMeta = new ProDataGraphMetaData("parameterSet");
                dgProcedureMeta.addTable(pttMeta);
            } catch (ProDataException e) {
                // On failure the cache stays null and null is returned; the next call tries to
                // build it again.
                dgProcedureMeta = null;
            }
        }
        return dgProcedureMeta;
    }

    private static synchronized ProDataGraphMetaData getExecuteQueryMeta() {
        int pos = 0;
        if (dgQueryMeta == null) {
            try {
                // bufferSet declares ten fields, fieldSet nine, criteriaSet eight and sortSet
                // three; each count must change with its field list.
                ProDataObjectMetaData bttMeta = new ProDataObjectMetaData("bufferSet", 10, false, 2,
                        "1,b_position:ipos.b_alias:ialias", "", "");
                bttMeta.setFieldMetaData(pos + 1, "b_position", 0, 4, pos++, 0);
                bttMeta.setFieldMetaData(pos + 1, "b_name", 0, 1, pos++, 0);
                bttMeta.setFieldMetaData(pos + 1, "b_alias", 0, 1, pos++, 0);
                bttMeta.setFieldMetaData(pos + 1, "b_select", 0, 4, pos++, 0);
                bttMeta.setFieldMetaData(pos + 1, "b_join", 0, 4, pos++, 0);
                bttMeta.setFieldMetaData(pos + 1, "b_join_of", 0, 1, pos++, 0);
                bttMeta.setFieldMetaData(pos + 1, "b_where", 0, 1, pos++, 0);
                bttMeta.setFieldMetaData(pos + 1, "b_index", 0, 1, pos++, 0);
                bttMeta.setFieldMetaData(pos + 1, "b_except", 0, 3, pos++, 0);
                bttMeta.setFieldMetaData(pos + 1, "b_all_fields", 0, 3, pos++, 0);

                // f_type and f_val are declared here although executeQuery leaves them unset;
                // executeBatch reuses this layout and fills them.
                ProDataObjectMetaData fttMeta = new ProDataObjectMetaData("fieldSet", 9, false, 2,
                        "1,f_buffer,f_position:ipos.f_alias:ialias", "", "");
                pos = 0;
                fttMeta.setFieldMetaData(pos + 1, "f_buffer", 0, 4, pos++, 0);
                fttMeta.setFieldMetaData(pos + 1, "f_position", 0, 4, pos++, 0);
                fttMeta.setFieldMetaData(pos + 1, "f_name", 0, 1, pos++, 0);
                fttMeta.setFieldMetaData(pos + 1, "f_alias", 0, 1, pos++, 0);
                fttMeta.setFieldMetaData(pos + 1, "f_type", 0, 4, pos++, 0);
                fttMeta.setFieldMetaData(pos + 1, "f_agg", 0, 1, pos++, 0);
                fttMeta.setFieldMetaData(pos + 1, "f_func", 0, 1, pos++, 0);
                fttMeta.setFieldMetaData(pos + 1, "f_val", 0, 18, pos++, 0);
                fttMeta.setFieldMetaData(pos + 1, "f_ext", 0, 4, pos++, 0);

                ProDataObjectMetaData cttMeta = new ProDataObjectMetaData("criteriaSet", 8, false, 1,
                        "1,c_buffer,c_position:ipos", "", "");
                pos = 0;
                cttMeta.setFieldMetaData(pos + 1, "c_buffer", 0, 4, pos++, 0);
                cttMeta.setFieldMetaData(pos + 1, "c_position", 0, 4, pos++, 0);
                cttMeta.setFieldMetaData(pos + 1, "c_guid", 0, 1, pos++, 0);
                cttMeta.setFieldMetaData(pos + 1, "c_left", 0, 1, pos++, 0);
                cttMeta.setFieldMetaData(pos + 1, "c_right", 0, 1, pos++, 0);
                cttMeta.setFieldMetaData(pos + 1, "c_op", 0, 1, pos++, 0);
                cttMeta.setFieldMetaData(pos + 1, "c_not", 0, 3, pos++, 0);
                cttMeta.setFieldMetaData(pos + 1, "c_group", 0, 3, pos++, 0);


                ProDataObjectMetaData sttMeta = new ProDataObjectMetaData("sortSet", 3, false, 1, "1,s_position:ipos", "",
                        "");
                pos = 0;
                sttMeta.setFieldMetaData(pos + 1, "s_position", 0, 4, pos++, 0);
                sttMeta.setFieldMetaData(pos + 1, "s_field", 0, 1, pos++, 0);
                sttMeta.setFieldMetaData(pos + 1, "s_desc", 0, 3, pos++, 0);


                // getExecuteBatchMeta takes the layouts at indexes 1 and 2 from this table list,
                // so reordering these tables changes what the batch dataset contains.
                dgQueryMeta = new ProDataGraphMetaData("dsQuery");
                dgQueryMeta.addTable(bttMeta);
                dgQueryMeta.addTable(fttMeta);
                dgQueryMeta.addTable(cttMeta);
                dgQueryMeta.addTable(sttMeta);
            } catch (ProDataException e) {
                dgQueryMeta = null;
            }
        }
        return dgQueryMeta;
    }

    private static synchronized ProDataGraphMetaData getWarningTableMeta() {
        int pos = 0;
        if (dgWarningMeta == null) {
            try {
                // getABLWarnings reads these four fields by column number 1 to 4, so their order
                // here is part of that contract.
                ProDataObjectMetaData ttWarningMeta = new ProDataObjectMetaData("warningSet", 4, false, 0, "",
                        "", "");
                ttWarningMeta.setFieldMetaData(pos + 1, "w_reason", 0, 1, pos++, 0);
                ttWarningMeta.setFieldMetaData(pos + 1, "w_code", 0, 4, pos++, 0);
                ttWarningMeta.setFieldMetaData(pos + 1, "w_sqlstate", 0, 1, pos++, 0);
                ttWarningMeta.setFieldMetaData(pos + 1, "w_iserror", 0, 3, pos++, 0);

                dgWarningMeta = new ProDataGraphMetaData("warningSet");
                dgWarningMeta.addTable(ttWarningMeta);
            } catch (ProDataException e) {
                dgWarningMeta = null;
            }
        }
        return dgWarningMeta;
    }

    private static synchronized ProDataGraphMetaData getUpdateTableMeta() {
        int pos = 0;
        if (dgUpdateMeta == null) {
            try {
                // executeBatch reads s_position and s_updcount by name to place each count in its
                // result slot.
                ProDataObjectMetaData ttUpdateMeta = new ProDataObjectMetaData("updateCountSet", 2, false, 1,
                        "1,s_position:ipos", "", "");

                ttUpdateMeta.setFieldMetaData(pos + 1, "s_position", 0, 4, pos++, 0);
                ttUpdateMeta.setFieldMetaData(pos + 1, "s_updcount", 0, 4, pos++, 0);

                dgUpdateMeta = new ProDataGraphMetaData("updateCountSet");
                dgUpdateMeta.addTable(ttUpdateMeta);
            } catch (ProDataException e) {
                dgUpdateMeta = null;
            }
        }
        return dgUpdateMeta;
    }

    /**
     * Recursively serialize the criteria tree.
     * @param queryData - the query/update dataGraph
     * @param tblName   - the name of the table in dataGraph for storing the criteria
     * @param crit      - The Criteria object and all its childs
     * @param buffId    - The buffer ID
     * @param pos       - Start position for the criterias
     * @return the latest position, incremented with the number of saved criteria
     * @throws SQLException
     */
    private int serializeCriteria(ProDataGraph queryData, String tblName, Criteria crit, int buffId,
            int pos) throws SQLException {
        try {
            // Rows are written in pre-order: the node first, then its left subtree, then its
            // right. Example: an AND of a and b started at pos 0 yields the AND at 0, a at 1 and b
            // at 2, and returns 3.
            ProDataObject row   = queryData.createProDataObject(tblName);
            row.setInt("c_buffer",      buffId);
            // pos is used and then incremented, so the value returned is the next free position.
            row.setInt("c_position",    pos++);
            row.setString("c_guid",     crit.getGuid());
            row.setString("c_op",       crit.getOperator());
            row.setBoolean("c_not",     crit.isOperatorNegated());
            row.setBoolean("c_group",   crit.isGroup());
            queryData.addProDataObject(row);

            // For a logical node, c_left and c_right hold the guids of the child criteria, linking
            // rows by guid rather than position. The right operand is serialized only when a left
            // one exists.
            if (crit instanceof LogicalCriteria) {
                Criteria l  = (Criteria) crit.getLeftOperand();
                Criteria r  = (Criteria) crit.getRightOperand();
                if (l != null) {
                    // left operand as guid
                    row.setString("c_left",l.getGuid());
                    // serialize left
                    pos = serializeCriteria(queryData, tblName, l, buffId, pos);
                    // right operand = guid
                    if (r != null) {
                        row.setString("c_right",r.getGuid());
                        // serialize right
                        pos = serializeCriteria(queryData, tblName, r, buffId, pos);                        
                    }
                }
            }
            else {
                // this might be expressions!
                row.setString("c_left",crit.getLeftString());
                // Leaf criteria send their operands as text in the same two columns that logical
                // nodes use for guids.
                row.setString("c_right",crit.getRightString());
            }
            // Callers start each buffer at 0 and ignore this return value; it only matters between
            // recursive calls.
            return pos;
        } catch (Exception e) {
            // Any failure, including a nested call's SQLException, is wrapped again, so an error
            // deep in the tree arrives under several setfilter layers.
            throw new SQLException(ABLMessages.get("error.sql.setfilter"), e);
        }
    }

    private static synchronized ProDataGraphMetaData getExecuteBatchMeta() {
        int pos = 0;
        if (dgBatchMeta == null) {
            try {
                // statementSet has four fields. The field and criteria layouts are borrowed from
                // the query metadata, so batch rows use the same columns.
                ProDataObjectMetaData sttMeta = new ProDataObjectMetaData("statementSet", 4, false, 1,
                        "1,s_position:ipos", "", "");
                sttMeta.setFieldMetaData(pos + 1, "s_position", 0, 4, pos++, 0);
                sttMeta.setFieldMetaData(pos + 1, "s_operation", 0, 4, pos++, 0);
                sttMeta.setFieldMetaData(pos + 1, "s_buffer", 0, 1, pos++, 0);
                sttMeta.setFieldMetaData(pos + 1, "s_where", 0, 1, pos++, 0);

                dgBatchMeta = new ProDataGraphMetaData("dsBatch");
                dgBatchMeta.addTable(sttMeta);
                // Calling getExecuteQueryMeta while holding the class lock works because both
                // static getters synchronize on the same class and the lock is reentrant.
                dgBatchMeta.addTable(getExecuteQueryMeta().getTableMetaData(1));
                dgBatchMeta.addTable(getExecuteQueryMeta().getTableMetaData(2));
            } catch (ProDataException e) {
                dgBatchMeta = null;
            }
        }
        return dgBatchMeta;
    }
    
    @Override
    public void setStatement(ABLStatement statement) {
        // Must be called before any execute, close or fetch method, since all of them use
        // statement and logger.
        this.statement = statement;
        logger = statement.connection.getLogger();
    }

    /**
     * Reads the warning table, adding each warning to the statement.
     * 
     * @param stm the statement receiving the warnings
     * @param rsw the warning table
     * @return true if any warning was read
     * @throws SQLException the first error found in the warning table
     */
    private boolean getABLWarnings(ABLStatement stm, ResultSet rsw) throws SQLException {
        
        // hasWarn reports whether any row was read, whether it was a warning or an error.
        boolean hasWarn = false, isError = false;
        SQLException ex = null;
        String state = null;

        try {
            // Rows are read in order. Warnings before the first error are still added to stm, and
            // rows after it are never read. Example: warning, error, warning adds one warning and
            // throws the error.
            while (rsw.next()) {
                hasWarn     = true;
                String reason    = rsw.getString(1);
                int code     = rsw.getInt(2);
                state   = rsw.getString(3);
                isError = rsw.getBoolean(4);
                if (isError) {
                    // The thrown exception keeps the error row's reason, SQLState and vendor code.
                    ex = new SQLException(reason, state, code);
                    break;
                } else
                    stm.addWarning(new SQLWarning(reason, state, code));
            }
        } catch (Exception e) {
            // A failure while reading is wrapped with the getwarn message; warnings already added
            // stay on the statement.
            throw new SQLException(ABLMessages.get("error.sql.getwarn"), e);
        } 
        finally {
            // The warning table is closed on every path, including before a found error is thrown.
            rsw.close();
        }
        
        // throw and return
        if (ex != null) 
            throw ex;
         else
            return hasWarn;
    }
    
    @Override
    public boolean hasMoreResults() throws SQLException {
      // Same test as getMoreResults: true while a table index above currentResult remains.
      if (dataGraph != null && dataGraph.getNumTables() > (currentResult + 1))
        return true;
      else
        return false;
    }

    private void closeProcedure(OpenProcObject procHdl) {
        if (procHdl == null)
            return;
        try {
            logger.fine("Releasing procedure handle: " + procHdl._getProcId());
            try {
                // The persistent procedure gets a shutdown call before release; if that call
                // fails, it is logged and release is still attempted.
                procHdl.runProc("shutdown", new ParamArray(0));
            } catch (Exception ex) {
                logger.info("Error running shutdown on procedure handle: " + ex.getMessage());
            }
            procHdl._release();
        } catch (Exception e) {
            // Nothing here throws, so callers can use it inside catch blocks without hiding the
            // original error.
            logger.info("Error releasing procedure handle: " + e.getMessage());
        }
    }

    /**
     * Runs the statement's cursor handle to get the next page of data and appends it to the current data.
     * 
     * @return true if has more records
     * @throws SQLException 
     */
    @Override
    public boolean getMoreData() throws SQLException {

        // Only a statement holding a cursor handle from an earlier execute can fetch more; without
        // one this returns false at once.
        OpenProcObject cursorHdl = (OpenProcObject) statement.getCursorHandle();
        if (cursorHdl == null) {
            return false;
        }

        boolean hasMoreData;
        
        try {
            ProDataGraph newData = null;
            // fetchPage takes three output parameters: the more-data flag, the warning table and
            // the page's data.
            ParamArray params = new ParamArray(3);
            params.addLogical(0, null, 2);                                      // output: has more data
            params.addTable(1, null, 2, getWarningTableMeta());                 // output: warning set
            params.addTableHandle(2, null, 2, null);                            // output: next page data
            cursorHdl.runProc("fetchPage", params);

            // Warnings
            getABLWarnings(statement, new ABLDataObject(null, (ProDataGraph) params.getOutputParameter(1), 0));
            
            // DataGraph
            newData = (ProDataGraph) params.getOutputParameter(2);

            // Has more data?
            hasMoreData = (Boolean) params.getOutputParameter(0);
            params.clear();

            // append data from new result, if any.
            if (newData != null && newData.getNumTables() > 0) {
                // Rows are appended by table name to the matching tables of dataGraph; a table the
                // current graph lacks is skipped.
                for (String tblName : newData.getTableNames()) {
                    List<ProDataObject> newTbl = newData.getProDataObjects(tblName);
                    List<ProDataObject> crtTbl = dataGraph.getProDataObjects(tblName);
                    if (crtTbl != null)
                        crtTbl.addAll(newTbl);
                }
            }

            // When the cursor runs out it is shut down and removed from the statement, so a later
            // call returns false.
            if (!hasMoreData) {
                logger.info("No more data available.");
                closeProcedure(cursorHdl);
                statement.setCursorHandle(null);
            } else
                logger.info("More data available.");


        } catch (SQLException e) {
            throw e;
        }
        catch (ConnectException e) {
            // Same SQLState mapping as the execute methods, but without logging.
            throw new SQLException(e.getMessage(), "08000", 0, e);
        }
        catch (Open4GLException e) {
            throw new SQLException(e.getMessage(), "08006", 0, e);
        } catch (Throwable e) {
            throw new SQLException(ABLMessages.get("error.generic.unknown"), "HY000", 0, e);
        }
        return hasMoreData;
    }
    
    /**
     * Removes the given result from the open results.
     * Returns false if no result is left open and all results were read.
     */
    @Override
    public boolean closeResult(ResultSet result) {
    	// Returns true without changes after the public close(), when nothing has been handed out,
    	// or for a result not tracked here.
    	if ((closed || openResults == null) || !openResults.contains(result))
    		return true;

    	openResults.remove(result);
    	// False means every table has been handed out and none is still open. Example: with 2
    	// tables and currentResult 1, closing the last remaining result returns false.
    	return !(openResults.size() == 0 &&
    		    currentResult + 1 == dataGraph.getNumTables());
    }

    /**
     * Gets the connection's OpenAppObject through the given Statement; the parameter shadows the
     * field of the same name.
     */
    public OpenAppObject getApiHandle(Statement statement) throws SQLException {
        return ((ABLConnection)statement.getConnection()).getOpenApiHandle();
    }

}
