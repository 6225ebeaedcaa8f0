// Stand-in for the api procedure ro/peltador/jdbc/api/executeProcedure.p and its fetchPage/shutdown.
package appserver;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.progress.open4gl.Open4GLException;
import com.progress.open4gl.ProDataException;
import com.progress.open4gl.ProDataGraph;
import com.progress.open4gl.ProDataGraphMetaData;
import com.progress.open4gl.ProDataObject;
import com.progress.open4gl.ProDataObjectMetaData;
import com.progress.open4gl.javaproxy.ParamArray;

import ro.peltador.jdbc.call.Parameter;
import ro.peltador.jdbc.util.DataType;

/**
 * Runs a sample procedure (see {@link SampleProcedures}) with the values of the parameter table.
 * Parameters: 0 session object, 1 procedure name, 2 page size (0 = all rows), 3 parameter table
 * (input-output: OUT and INOUT values are filled in); output 4 more pages, 5 update count (-1),
 * 6 warnings, 7 the first page of each of the procedure's result tables, as one dataset. The rows
 * not yet sent wait for fetchPage.
 */
public class ExecuteProcedure implements ApiProcedure, InternalProcedures {

    private final List<List<Object[]>> rest = new ArrayList<List<Object[]>>();
    private final ProDataGraphMetaData result = new ProDataGraphMetaData("result");
    private int pageSize;

    @Override
    public InternalProcedures run(AppSession session, ParamArray params) throws Open4GLException {
        Connection db = AppServer.database((byte[]) params.getParameter(0));
        String name = (String) params.getParameter(1);
        pageSize = params.getParameter(2) == null ? 0 : (Integer) params.getParameter(2);
        ProDataGraph parameters = (ProDataGraph) params.getParameter(3);
        SQLException error = null;
        SQLWarning warnings = null;
        try {
            SampleProcedures.Procedure procedure = SampleProcedures.find(name);
            if (procedure == null)
                throw new SQLException("Procedure " + name + " not found", "42000");
            // p_val in the driver's encoding, read by its own reader
            List<ProDataObject> rows = parameters.getProDataObjects(0);
            Object[] args = new Object[rows.size()];
            for (ProDataObject row : rows)
                args[row.getInt("p_position") - 1] = new Parameter(0, null, 1, row.getBytes("p_val"),
                        row.getInt("p_type"), -1).getValue();

            ResultSet[] tables = procedure.run(db, args);
            try {
                for (int i = 0; i < tables.length; i++)
                    table(tables[i], i);
            } finally {
                for (ResultSet rs : tables)
                    rs.close();
            }
            for (ProDataObject row : rows)
                if (row.getInt("p_direction") != 1) {
                    Object value = args[row.getInt("p_position") - 1];
                    row.setBytes("p_val", DataType.getBytes(value));
                    row.setInt("p_type", DataType.getJdbcType(value));
                }
            warnings = db.getWarnings();
            db.clearWarnings();
        } catch (SQLWarning ex) {
            // the procedure ended early with a warning: no tables, the OUT values stay unknown
            warnings = ex;
        } catch (SQLException ex) {
            error = ex;
            rest.clear();
        } catch (RuntimeException ex) {
            // too few parameters, or a value of the wrong type
            error = new SQLException("Wrong parameters for procedure " + name + ": " + ex, "07001");
            rest.clear();
        }
        params.setOutputParameter(3, parameters);
        params.setOutputParameter(7, error == null ? page() : null);
        params.setOutputParameter(4, more());
        params.setOutputParameter(5, -1);
        params.setOutputParameter(6, AppServer.warnings(params.getMetaData(6), error, warnings));
        return this;
    }

    /**
     * fetchPage (output 0 more pages, 1 warnings, 2 the next page of each table) and shutdown.
     */
    @Override
    public void runProc(String name, ParamArray params) throws Open4GLException {
        if ("fetchPage".equals(name)) {
            params.setOutputParameter(2, page());
            params.setOutputParameter(0, more());
            params.setOutputParameter(1, AppServer.warnings(params.getMetaData(1), null, null));
        } else if ("shutdown".equals(name))
            rest.clear();
        else
            throw new Open4GLException("No internal procedure " + name + " in executeProcedure.p");
    }

    /**
     * Reads every row of a result table into rest, in the Open Client's value types, and adds
     * its layout to the result: the table named after the database table (else Result<n>), each
     * column's label, ABL type code and extent (an array column: its length).
     */
    private void table(ResultSet rs, int index) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int count = meta.getColumnCount();
        // an array column's type is its elements' type, read off the first array value
        int[] types = new int[count];
        for (int i = 0; i < count; i++)
            types[i] = meta.getColumnType(i + 1);
        List<Object[]> rows = new LinkedList<Object[]>();
        while (rs.next()) {
            Object[] row = new Object[count];
            for (int i = 0; i < count; i++) {
                Object value = rs.getObject(i + 1);
                if (value instanceof Array)
                    types[i] = ((Array) value).getBaseType();
                row[i] = ExecuteQuery.value(value, false);
            }
            rows.add(row);
        }
        rest.add(rows);
        String name = meta.getTableName(1);
        try {
            ProDataObjectMetaData table = new ProDataObjectMetaData(name.isEmpty() ? "Result" + (index + 1) : name,
                    count, false, 0, "", "", "");
            for (int i = 0; i < count; i++)
                table.setFieldMetaData(i + 1, meta.getColumnLabel(i + 1),
                        meta.getColumnType(i + 1) == Types.ARRAY ? meta.getPrecision(i + 1) : 0,
                        ExecuteQuery.ablType(types[i]), i, 0);
            result.addTable(table);
        } catch (ProDataException ex) {
            throw new SQLException(ex.getMessage(), "HY000", ex);
        }
    }

    /** The next page of the rows not yet sent, of every table. */
    private ProDataGraph page() {
        ProDataGraph page = new ProDataGraph(result);
        for (int t = 0; t < rest.size(); t++) {
            List<Object[]> rows = rest.get(t);
            for (int n = 0; !rows.isEmpty() && (pageSize <= 0 || n < pageSize); n++) {
                ProDataObject row = page.createProDataObject(result.getTableMetaData(t).getTableName());
                Object[] values = rows.remove(0);
                for (int i = 0; i < values.length; i++)
                    row.set(i, values[i]);
                page.addProDataObject(row);
            }
        }
        return page;
    }

    private boolean more() {
        for (List<Object[]> rows : rest)
            if (!rows.isEmpty())
                return true;
        return false;
    }
}
