package ro.peltador.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ro.peltador.jdbc.call.CallStatement;
import ro.peltador.jdbc.call.IBatchStatement;
import ro.peltador.jdbc.call.SelectStatement;

/**
 * This is the interface used to define the proxy objects that execute the
 * statements of an {@link ABLStatement}.
 *
 */
public interface ABLStatementProxy {
    /**
     * Executes the statement received as a parameter and returns a
     * <code>ResultSet</code> object.
     * 
     * @param select
     *            The select statement to be executed
     * 
     * @return ResultSet The result set object
     * 
     * @throws SQLException
     *             Throws exception, if the SQL execution has failed
     */
    ResultSet executeQuery(SelectStatement select) throws SQLException;

    /**
     * Executes the call statement received as a parameter.
     * 
     * @param call
     *            The call statement to be executed
     * 
     * @return int The update count
     * 
     * @throws SQLException
     *             Throws exception, if the SQL execution has failed
     */
    int executeProcedure(CallStatement call) throws SQLException;

    /**
     * Executes all the statements in the batch' queue.
     * 
     * @param batch
     *            A list of batch statements
     * 
     * @return Return an update count for each command executed or:<br>
     *         - {@link java.sql.Statement#SUCCESS_NO_INFO}, if they are executed<br>
     *         successfully but the count is not available<br>
     *         - {@link java.sql.Statement#EXECUTE_FAILED}, if the command failed
     * 
     * @throws SQLException
     *             Throws exception, if the SQL execution has failed
     */
    int[] executeBatch(List<IBatchStatement> batch) throws SQLException;

    /**
     * Retrieves the next batch of rows of an opened cursor.
     * 
     * @return <code>true</code> if there are more rows otherwise <code>false</code>
     * @throws SQLException
     */
    boolean getMoreData() throws SQLException;

    /**
     * Checks if there are more results.
     * 
     * @return True if has more data or false otherwise
     * 
     * @throws SQLException
     *             Database errors
     */
    boolean hasMoreResults() throws SQLException;

    /**
     * Move the pointer to the next result set.
     * 
     * @param current
     *            Value that specifies what to do with result sets: <br>
     *            {@link java.sql.Statement#CLOSE_CURRENT_RESULT} <br>
     *            {@link java.sql.Statement#KEEP_CURRENT_RESULT} <br>
     *            {@link java.sql.Statement#CLOSE_ALL_RESULTS}
     * 
     * @return True if has more data or false otherwise
     * 
     * @throws SQLException
     *             Database errors
     */
    boolean getMoreResults(int current) throws SQLException;

    /**
     * Checks if current result is a result set.
     * 
     * @return true if current result is result set
     * @throws SQLException
     */
    boolean isResultSet() throws SQLException;

    /**
     * Get result set.
     * 
     * @return The result set
     * @throws SQLException
     *             Database errors
     */
    ResultSet getResultSet() throws SQLException;

    /**
     * Closes interface.
     * 
     * @throws SQLException
     */
    void close() throws SQLException;

    /**
     * Sets the associated statement.
     * 
     * @param statement
     */
    void setStatement(ABLStatement statement);

    /**
     * Closes the <code>ResultSet</code> object.
     * 
     * @param result
     *            <code>ResultSet</code> object to be closed
     */
    boolean closeResult(ResultSet result);
}
